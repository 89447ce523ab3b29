// Stand-in for emoji2 TypefaceEmojiRasterizer metadata (compile-only).
package androidx.emoji2.text;

public class EmojiMetadata {
    public int flags;
}
