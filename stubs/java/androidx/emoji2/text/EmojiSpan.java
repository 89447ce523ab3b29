// Stand-in for emoji2 EmojiSpan (compile-only).
package androidx.emoji2.text;

public class EmojiSpan {
    public EmojiSpan(EmojiMetadata metadata) {}
}
