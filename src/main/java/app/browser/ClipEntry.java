/*
 * Plain holder pairing a clip's file path with its display label.
 */
package app.browser;

final public class ClipEntry {

    public String path;
    public String label;

    public ClipEntry() { }
}
