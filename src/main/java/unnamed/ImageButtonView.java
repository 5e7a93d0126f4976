/*
 * Shows a component's image on a tappable button, scaled to fit inside it. bindData keeps the
 * component, and getTagData hands it to the page listener on each tap.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evdelia.webaxn.ui.BaseWidget;

/** Image button; a click is reported to the page through pageListener.handleClick. */
public class ImageButtonView extends BaseWidget {
    private final ImageButton button;
    private Component item;

    public ImageButtonView(Context context) {
        super(context);
        button = new ImageButton(context);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setOnClickListener(v -> {
            // The listener is read at tap time, so a tap before a page listener is set does
            // nothing.
            if (pageListener != null) {
                pageListener.handleClick(ImageButtonView.this);
            }
        });
    }

    /** Disabled look: the button takes no taps. */
    @Override
    public void refresh() {
        button.setEnabled(false);
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public void bindData(Component p) {
        item = p;
        // Without image bytes the button keeps its current image. Bytes that BitmapFactory cannot
        // decode give a null bitmap.
        if (p.imageData != null) {
            button.setImageBitmap(BitmapFactory.decodeByteArray(p.imageData, 0, p.imageData.length));
        }
    }

    @Override
    public ImageView getImageView() {
        return button;
    }

    @Override
    public View getView() {
        return button;
    }
}
