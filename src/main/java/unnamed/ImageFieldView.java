/*
 * Displays a component's image bytes, cropped to fill the view. The same ImageView is both the
 * widget's view and the one getImageView exposes for setting a new image.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.evdelia.webaxn.ui.BaseWidget;

/**
 * Image input field: shows the image picked or captured for its component (WebAxnActivity sets
 * it through getImageView()).
 */
public class ImageFieldView extends BaseWidget {
    private final ImageView imageView;
    private Component item;

    public ImageFieldView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public void bindData(Component p) {
        item = p;
        // A component without image bytes leaves the view's current image in place, and getTagData
        // still returns that component afterwards.
        if (p.imageData != null) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(p.imageData, 0, p.imageData.length));
        }
    }

    @Override
    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public View getView() {
        return imageView;
    }
}
