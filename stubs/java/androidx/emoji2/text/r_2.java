// Stand-in for emoji2 EmojiProcessor span callback (compile-only).
package androidx.emoji2.text;

public interface r_2 {
    Object a();

    boolean c(CharSequence text, int start, int end, a0_2 metadata);
}
