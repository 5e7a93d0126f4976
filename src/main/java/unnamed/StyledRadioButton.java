package unnamed;

import android.content.Context;

import androidx.appcompat.widget.AppCompatRadioButton;

/** Radio button used by OptionGroupView for its options. */
public class StyledRadioButton extends AppCompatRadioButton {

    public StyledRadioButton(Context context) {
        super(context);
    }
}
