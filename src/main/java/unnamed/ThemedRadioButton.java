package unnamed;

import android.content.Context;

import androidx.appcompat.widget.AppCompatRadioButton;

/** Radio button used by RadioChoiceView for its choices. */
public class ThemedRadioButton extends AppCompatRadioButton {

    public ThemedRadioButton(Context context) {
        super(context);
    }
}
