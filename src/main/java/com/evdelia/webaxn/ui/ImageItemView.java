/*
 * Builds one image item of a page: a vertical LinearLayout holding an ImageView and, once
 * setLabelText receives text, a caption TextView below it. The constructor creates the layout, and
 * bindData then fetches image bytes through ImageLoader when the component has an image source. It
 * passes the image bytes to loadImage and the background bytes to loadBackground, which decode
 * them into the views and record the image's pixel size. applyProps and invalidateView attach
 * click and touch handling, and refresh removes it again and applies the tint. addToParent
 * measures the layout, resolves sizes, gravity and margins, and adds it to the container; onEvent
 * repeats that sizing against new bounds.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdelia.webaxn.R;
import com.evdelia.webaxn.utils.MiscUtils;

import unnamed.Component;
import unnamed.LayoutEvent;
import unnamed.BitmapCache;
import unnamed.BitmapDecoder;
import unnamed.AppPreferences;
import unnamed.ShapeImageView;
import unnamed.ViewUtils;
import unnamed.ImageLoader;

/**
 * Widget whose state lives in the Component held in item. Most methods read that component's size,
 * style and action fields against the container rectangle in bounds.
 */
public class ImageItemView extends BaseWidget {
    private ImageView overlayImage;
    private TextView label;
    private LinearLayout itemLayout;
    private int imageWidth;
    private int imageHeight;
    private Drawable contentDrawable;
    /**
     * Height divided by width of the last decoded bitmap; it stays 1 until loadImage succeeds. For
     * example, a 300 by 150 bitmap gives 0.5.
     */
    private double aspectRatio = 1;
    private Component item;
    private ImageView imageView;
    /**
     * Layout context whose c rectangle supplies the container width and height used for the item's
     * sizes, margins and paddings.
     */
    private LayoutContext bounds;
    private boolean dimmed = false;
    /**
     * Selects the branch taken in addToParent; the constructor sets it to false.
     */
    private boolean wrapInGroup;
    /**
     * Raw image bytes from the last loadImage call, stored even when decoding produced no bitmap.
     */
    private byte[] imageBytes;
    /**
     * Shows the component's clickText as a toast only when it is non-empty, then reports this
     * widget to the page listener.
     */
    private View.OnClickListener defaultClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (!TextUtils.isEmpty(ImageItemView.this.item.clickText)) {
                ImageItemView.this.showToast(ImageItemView.this.item.clickText);
            }
            ImageItemView.this.pageListener.onWidgetClick(ImageItemView.this);
        }
    };
    /**
     * Hands the component itself, not the widget, to the page listener's item action callback.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            ImageItemView.this.pageListener.onItemAction(ImageItemView.this.item);
        }
    };

    public ImageItemView(Context context, Component imgItem, LayoutContext bounds) {
        super(context);
        this.bounds = bounds;
        this.item = imgItem;
        // A component with a shape gets a ShapeImageView; addToParent later builds the shaped
        // background for the same case.
        this.imageView = this.item.shape != null ? new ShapeImageView(context) : new ImageView(context);
        // A scale type of -1 gets CENTER_INSIDE; any other code is converted by
        // MiscUtils.toScaleType.
        if (this.item.scaleType == -1) {
            this.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            this.imageView.setScaleType(MiscUtils.toScaleType(this.item.scaleType));
        }
        this.backgroundColor = AppPreferences.getInstance(context).getBackgroundColor();
        // The preference color is passed through fixAlpha before later drawing uses it.
        this.backgroundColor = fixAlpha(this.backgroundColor);

        itemLayout = new LinearLayout(context);
        if (item.accessibility != null) {
            ViewUtils.applyAccessibility(itemLayout, item.accessibility.getDelegate());
        }
        if (!TextUtils.isEmpty(item.contentDescription)) {
            itemLayout.setContentDescription(item.contentDescription);
        }
        // The image fills the layout. Because the orientation is vertical, a label added later by
        // setLabelText stacks below it.
        itemLayout.addView(imageView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        itemLayout.setOrientation(LinearLayout.VERTICAL);

        wrapInGroup = false;

    }


    public float getTextSize() {
        return item.style.getTextSize();
    }

    public Drawable getContentDrawable() {
        return contentDrawable;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    /**
     * Starts from LEFT and matches the align codes case-insensitively; unknown codes keep LEFT.
     * "C" or "Center" gives CENTER_HORIZONTAL. "L" becomes RIGHT under right-to-left. "R" becomes
     * RIGHT only in left-to-right, so under right-to-left it stays LEFT.
     */
    public int getGravity() {
        int gravity = Gravity.LEFT;
        if (item != null && item.align != null) {
            if (item.align.equalsIgnoreCase("C") || item.align.equalsIgnoreCase("Center")) {
                gravity = Gravity.CENTER_HORIZONTAL;
            } else if (item.align.equalsIgnoreCase("L") || item.align.equalsIgnoreCase("Left")) {
                // left alignment is mirrored in right-to-left layouts
                if (rightToLeft) {
                    gravity = Gravity.RIGHT;
                }
            } else if ((item.align.equalsIgnoreCase("R") || item.align.equalsIgnoreCase("Right"))
                    && !rightToLeft) {
                gravity = Gravity.RIGHT;
            }
        }

        return gravity;
    }

    public void loadBackground(byte[] bs) {
        int bres = 0;
        // getIdentifier returns 0 for an unknown name, which sends control to the byte-array
        // branch below.
        if (!TextUtils.isEmpty(item.backgroundResName)) {
            bres = context.getResources().getIdentifier(item.backgroundResName, "drawable", context.getPackageName());
        }
        try {
            if (bres > 0) {
                // Cached bitmaps are keyed by resource name here and by backgroundKey below, so a
                // cache hit skips decoding entirely.
                Bitmap b = BitmapCache.getInstance(context).get(item.backgroundResName);
                if (b == null) {
                    b = BitmapFactory.decodeResource(context.getResources(), bres);
                    if (b != null)
                        BitmapCache.getInstance(context).put(item.backgroundResName, b);
                }
                // Bitmaps carrying a nine-patch chunk become stretchable NinePatchDrawables with
                // an empty padding rectangle; others are drawn as plain BitmapDrawables.
                if (NinePatch.isNinePatchChunk(b.getNinePatchChunk()))
                    cachedBackground = new NinePatchDrawable(b, b.getNinePatchChunk(), new Rect(), null);
                else
                    cachedBackground = new BitmapDrawable(b);
                itemLayout.setBackgroundDrawable(cachedBackground);
            } else if (bs != null) {
                Bitmap b = BitmapCache.getInstance(context).get(item.backgroundKey);
                if (b == null) {
                    b = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                    if (b != null)
                        BitmapCache.getInstance(context).put(item.backgroundKey, b);
                }

                if (NinePatch.isNinePatchChunk(b.getNinePatchChunk()))
                    cachedBackground = new NinePatchDrawable(b, b.getNinePatchChunk(), new Rect(), null);
                else
                    cachedBackground = new BitmapDrawable(b);
                itemLayout.setBackgroundDrawable(cachedBackground);
            }
        } catch (OutOfMemoryError ooe) {
            ooe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The tint list is saved after the background is set, so invalidateView can restore it
        // when it clears the tint.
        tintList = itemLayout.getBackgroundTintList();
        if (item.tinted)
            BaseWidget.applyTint(itemLayout, item, null, true);

    }

    /**
     * Null text is ignored. The label is created once and limited to two lines ending in an
     * ellipsis.
     */
    public void setLabelText(String text) {
        if (text != null) {
            if (label == null) {
                label = new TextView(context);
                label.setGravity(Gravity.CENTER);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
            }

            label.setText(text);
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Adding only while the label has no parent lets repeated calls just replace the text.
            if (label.getParent() == null)
                itemLayout.addView(label,
                        lParam);
        }
    }

    /**
     * Clamps w to the container width minus the left and right margins. With a container of 400
     * and margins of 10 and 20, a w of 500 becomes 370, while 300 stays 300. A non-positive result
     * leaves the image width untouched.
     */
    public void fitWidth(int w, int measuredWidth) {
        int srcW = w;
        int width = bounds.c.width() - (item.getMarginRight(bounds.c.width()) + item.getMarginLeft(bounds.c.width()));
        srcW = (srcW >= width) ? width : srcW;
        if (srcW > 0) {
            imageView.getLayoutParams().width = srcW;
        }
    }

    public void loadImage(byte[] bs) {
        int fixedW = item.getWidth(bounds.c.width());
        int fixedH = item.getHeight(bounds.c.height());
        // A negative item size means the full container dimension is used as the decode target.
        fixedW = (fixedW < 0) ? bounds.c.width() : fixedW;
        fixedH = (fixedH < 0) ? bounds.c.height() : fixedH;
        int bres = 0;
        if (!TextUtils.isEmpty(item.imageResName)) {
            bres = context.getResources().getIdentifier(item.imageResName, "drawable", context.getPackageName());
        }
        Bitmap decodedBitmap = null;
        try {
            // The source is chosen in priority order: a named drawable resource, then the supplied
            // bytes, then the no_image placeholder.
            if (bres > 0) {
                decodedBitmap = BitmapDecoder.decode(
                        context.getResources(),
                        fixedW,
                        fixedH,
                        true, bres, null);
            } else if (bs != null) {
                decodedBitmap = BitmapDecoder.decode(
                        context.getResources(),
                        fixedW,
                        fixedH,
                        false, -1, bs);
            } else {
                decodedBitmap = BitmapDecoder.decode(
                        context.getResources(),
                        fixedW,
                        fixedH,
                        true, R.drawable.no_image, null);
            }
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        imageBytes = bs;
        // Size and ratio are updated only when decoding succeeded, so a failed decode keeps the
        // previous values.
        if (decodedBitmap != null) {
            imageView.setImageBitmap(decodedBitmap);
            imageWidth = decodedBitmap.getWidth();
            imageHeight = decodedBitmap.getHeight();
            aspectRatio = imageHeight / (double) imageWidth;
        }
        if (label != null && decodedBitmap != null) {
            // The label is pinned to the bitmap width plus 10 pixels, so a 120-pixel image gives a
            // 130-pixel caption.
            label.setMaxWidth(decodedBitmap.getWidth() + 10);
            label.setMinWidth(decodedBitmap.getWidth() + 10);
        }
    }

    /**
     * Replaces the component and chooses its interaction. An enabled item with a link, a target,
     * or a close or exit action gets the default click and touch handling. Otherwise an item with
     * an actionId gets the action listener. Any other item is marked tinted, which loadBackground,
     * refresh and invalidateView read.
     */
    public void applyProps(Component p) {
        this.item = p;
        if (item.enabled && (item.link != null || item.target != null || (item.action != null && (item.action.equalsIgnoreCase("close") || item.action.equalsIgnoreCase("exit"))))) {
            itemLayout.setOnClickListener(defaultClickListener);
            itemLayout.setOnTouchListener(touchHandler);
        } else if (!TextUtils.isEmpty(item.actionId)) {
            itemLayout.setOnClickListener(actionClickListener);
        } else {
            item.tinted = true;
        }
        if (item.style.hasBackgroundColor()) {
            // A style background color becomes the default color, after fixAlpha.
            setDefaultColor(fixAlpha(item.style.getBackgroundColor()));
        }
    }

    public void setContentDrawable(Drawable drawable) {
        contentDrawable = drawable;
    }

    public void setDimmed(boolean b) {
        dimmed = b;
    }

    public void addToParent() {
        if (wrapInGroup) {

            RelativeLayout overlayContainer = new RelativeLayout(context);
            RelativeLayout.LayoutParams wrapperLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams lParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            overlayContainer.addView(overlayImage, lParams1);
            container.addView(overlayContainer, wrapperLayoutParams);
        } else {
            // Text colors are parsed with Color.parseColor, so the style string must be in a form
            // that method accepts.
            if (item.style != null) {
                // label
                if (label != null && item.style.hasTextColor()) {
                    label.setTextColor(fixAlpha(Color.parseColor(item.style.getTextColor())));
                }
                if (item.shape != null) {
                    // The shape receives the widget's current height field before its background
                    // drawable is built with fillColor.
                    item.shape.setHeight(height);
                    cachedBackground = MiscUtils.createBackground(item.shape, fillColor);
                    itemLayout.setBackgroundDrawable(cachedBackground);
                } else if (item.style.hasBackgroundColor()) {
                    itemLayout.setBackgroundColor(fixAlpha(item.style.getBackgroundColor()));
                }

                if (label != null) {
                    label.setTextSize(getTextSize());
                }
            }

            // Padding is applied only when a text padding is set.
            if (textPadding != null) {
                itemLayout.setPadding(item.getPaddingLeft(bounds.c.width()),
                        item.getPaddingTop(bounds.c.width()),
                        item.getPaddingRight(bounds.c.width()),
                        item.getPaddingBottom(bounds.c.width()));
            }

            // An UNSPECIFIED measure gives the layout's natural size. The fixed sizes below then
            // replace it, with MATCH_PARENT and WRAP_CONTENT used when no fixed size is set.
            int specSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            itemLayout.measure(specSize, specSize);

            height = itemLayout.getMeasuredHeight();
            width = itemLayout.getMeasuredWidth();
            int fixedW = item.getWidth(bounds.c.width());
            int fixedH = item.getHeight(bounds.c.height());
            if (fixedW > 0) {
                width = fixedW;
                if (label != null) {
                    // A fixed width also pins the label to the same width, so the caption wraps
                    // inside the image column.
                    label.setMaxWidth(width);
                    label.setMinWidth(width);
                }
            } else width = LinearLayout.LayoutParams.MATCH_PARENT;
            if (fixedH > 0)
                height = fixedH;
            else height = LinearLayout.LayoutParams.WRAP_CONTENT;

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width, height);
            lParams.gravity = getGravity();
            // All four margins, top and bottom included, are computed from the container width.
            lParams.setMargins(item.getMarginLeft(bounds.c.width()),
                    item.getMarginTop(bounds.c.width()),
                    item.getMarginRight(bounds.c.width()),
                    item.getMarginBottom(bounds.c.width()));
            container.addView(itemLayout, lParams);

        }

    }

    @Override
    public void refresh() {
        // Disables the item and strips every listener and both the clickable and focusable states.
        // A tinted item is then drawn with the tint on.
        item.enabled = false;
        itemLayout.setOnClickListener(null);
        itemLayout.setOnTouchListener(null);
        itemLayout.setClickable(false);
        itemLayout.setFocusable(false);
        if (item.tinted)
            BaseWidget.applyTint(itemLayout, item, null, true);
    }

    @Override
    public void invalidateView() {
        // Restores click and touch handling only for link, target, close and exit items. The saved
        // tint list is reapplied and the tinted flag is cleared, so a later refresh skips the
        // tint.
        item.enabled = true;

        if (item.link != null || item.target != null || (item.action != null && (item.action.equalsIgnoreCase("close") || item.action.equalsIgnoreCase("exit")))) {
            itemLayout.setOnClickListener(defaultClickListener);
            itemLayout.setOnTouchListener(touchHandler);
            itemLayout.setClickable(true);
            itemLayout.setFocusable(true);
        }
        if (item.tinted) {
            BaseWidget.applyTint(itemLayout, item, tintList, false);
            item.tinted = false;
        }
    }

    @Override
    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public View getView() {
        return itemLayout;
    }

    @Override
    public boolean isEnabled() {
        // Every call shows the msg.ImgEmpty message and reports the widget as disabled.
        MiscUtils.showMessage(context, "msg.ImgEmpty");
        return false;
    }

    @Override
    public void onEvent(LayoutEvent event, LayoutContext bounds2) {
        // Same sizing as addToParent, computed against the new bounds2. Without a fixed height it
        // falls back to imageHeight from the last decode, which is 0 if nothing was decoded yet.
        int specSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        itemLayout.measure(specSize, specSize);

        height = itemLayout.getMeasuredHeight();
        width = itemLayout.getMeasuredWidth();
        int fixedW = item.getWidth(bounds2.c.width());
        int fixedH = item.getHeight(bounds2.c.height());
        if (fixedW > 0) {
            width = fixedW;
            if (label != null) {
                label.setMaxWidth(width);
                label.setMinWidth(width);
            }
        } else width = LinearLayout.LayoutParams.MATCH_PARENT;
        if (fixedH > 0)
            height = fixedH;
        else height = imageHeight;
        // This writes into the existing layout params, so the layout must already have been added
        // by addToParent.
        itemLayout.getLayoutParams().height = height;
        itemLayout.getLayoutParams().width = width;
    }

    @Override
    public void bindData(Component item) {
        // The source is read from the stored component, while the loaded bytes are written to the
        // passed item. If the loader's static loadedData is null, the item's earlier imageData is
        // used unchanged.
        if (getTagData().imageSource != null) {
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.load(getTagData().imageSource);
            if (ImageLoader.loadedData != null) {
                item.imageData = ImageLoader.loadedData;
                item.imageLoaded = true;
            }
        }
        // The image is decoded before the background. Both calls take their bytes from the passed
        // item.
        loadImage(item.imageData);
        loadBackground(item.backgroundData);
    }
}
