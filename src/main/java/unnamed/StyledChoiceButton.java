package unnamed;

import android.content.Context;

import androidx.appcompat.widget.AppCompatCheckBox;

/** Check box used by ChoiceField for its check-box skin. */
public class StyledChoiceButton extends AppCompatCheckBox {

    public StyledChoiceButton(Context context) {
        super(context);
    }
}
