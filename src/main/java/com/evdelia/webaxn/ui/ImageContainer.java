/*
 * Shows a component's image bytes, decoded with BitmapFactory, in an ImageView that shrinks large
 * pictures to fit but never enlarges small ones. getImageView returns this same view, so other
 * code can put a different picture in it.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import unnamed.Component;

/** Plain image holder; its image can be replaced through getImageView(). */
public class ImageContainer extends BaseWidget {
    private final ImageView imageView;
    private Component item;

    public ImageContainer(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public void bindData(Component p) {
        item = p;
        // Without image data the view keeps whatever it showed before. Bytes that do not decode
        // give a null bitmap, which clears the view.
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
