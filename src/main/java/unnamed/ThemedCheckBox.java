package unnamed;

import android.content.Context;

import androidx.appcompat.widget.AppCompatCheckBox;

/** Check box used by OptionGroup for its options. */
public class ThemedCheckBox extends AppCompatCheckBox {

    public ThemedCheckBox(Context context) {
        super(context);
    }
}
