// Stand-in for appcompat EditText seen by emoji2 (compile-only).
package widget;

public class TextInput {
    public void addTextChangedListener(textwatch.EditTextWatcher watcher) {}

    public void setEditableFactory(textwatch.WatcherEditableFactory factory) {}
}
