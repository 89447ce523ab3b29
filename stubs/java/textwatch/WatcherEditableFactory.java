// Stand-in for emoji2 EmojiEditableFactory (compile-only).
package textwatch;

public class WatcherEditableFactory {
    public static final Object lock = new Object();
    public static WatcherEditableFactory instance;
    public static Class<?> watcherClass;
}
