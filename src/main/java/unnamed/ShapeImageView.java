package unnamed;

import android.content.Context;
import android.widget.ImageView;

/** ImageView whose content is clipped to the outline of its (shape) background. */
public class ShapeImageView extends ImageView {

    public ShapeImageView(Context context) {
        super(context);
        // Clips to the background's outline; with no background nothing is clipped.
        setClipToOutline(true);
    }
}
