// Stand-in for Play Core ReviewErrorCode texts and doc anchors.
package reviewmodel;

import java.util.HashMap;
import java.util.Map;

public class ReviewErrors {
    public static final HashMap messages = new HashMap();
    public static final Map anchors = new HashMap();

    static {
        messages.put(-1, "The Play Store app is not installed or is not the official version.");
        anchors.put(-1, "PLAY_STORE_NOT_FOUND");
    }
}
