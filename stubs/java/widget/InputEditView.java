// Stand-in for the support library's EditText subclass that TitleEditText extends (the title editor's base class).
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class InputEditView extends EditText {
    public InputEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
