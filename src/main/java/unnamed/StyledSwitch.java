package unnamed;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

/** Switch used by ChoiceField for its switch skin. */
public class StyledSwitch extends SwitchCompat {

    public StyledSwitch(Context context) {
        super(context);
    }
}
