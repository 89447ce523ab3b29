// Stand-in for Play Core logger: tagged info logs and message formatting.
package androidx.emoji2.text;

import android.util.Log;

import java.util.Locale;

public class s_2 {
    public final String a;

    public s_2(String tag) {
        this.a = tag;
    }

    public void b(String format, Object... args) {
        if (Log.isLoggable("PlayCore", Log.INFO)) {
            Log.i("PlayCore", e(a, format, args));
        }
    }

    public static String e(String tag, String format, Object... args) {
        return tag + " : " + (args.length == 0 ? format : String.format(Locale.US, format, args));
    }
}
