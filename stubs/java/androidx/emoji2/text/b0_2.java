// Stand-in for emoji2 EmojiSpan (compile-only).
package androidx.emoji2.text;

public class b0_2 {
    public b0_2(a0_2 metadata) {}
}
