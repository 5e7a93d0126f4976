package unnamed;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

/** Switch used by OptionGroup for its options. */
public class ThemedSwitch extends SwitchCompat {

    public ThemedSwitch(Context context) {
        super(context);
    }
}
