// Stand-in for emoji2 EmojiProcessor span callback (compile-only).
package androidx.emoji2.text;

public interface EmojiSpanCallback {
    Object getResult();

    boolean handleEmoji(CharSequence text, int start, int end, EmojiMetadata metadata);
}
