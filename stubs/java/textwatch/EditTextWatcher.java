// Stand-in for emoji2 EmojiTextWatcher (compile-only).
package textwatch;

public class EditTextWatcher {
    public EditTextWatcher(widget.TextInput input) {}
}
