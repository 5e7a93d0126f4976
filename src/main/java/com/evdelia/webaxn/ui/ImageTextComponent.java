/*
 * Builds a horizontal row of an optional image and a text label inside its own LinearLayout, root,
 * and places that row in the parent container. loadImage must run before addToLayout for the image
 * to appear, because only loadImage creates imageView. Without an image, addToLayout shows the
 * text alone, and with no text either it adds nothing. Bitmaps for the image and the background
 * come from a named drawable resource or from raw bytes, and BitmapCache shares them under a key.
 * onEvent later recomputes sizes on the views that addToLayout attached, and clicks go to the page
 * listener's click or action handler depending on the flags set beforehand.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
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

import unnamed.AppPreferences;
import unnamed.BitmapCache;
import unnamed.Component;
import unnamed.LayoutEvent;

/**
 * Text widget with an optional leading image. It keeps its own label, multiline and click flags,
 * so the base class versions of these fields are never touched through the overridden accessors.
 * Its view is root, not the inherited wrapper.
 */
public class ImageTextComponent extends TextComponent
{
    /**
     * Created lazily by loadImage; whether it exists decides if addToLayout builds the
     * image-and-text row or the text-only one.
     */
    private ImageView imageView = null;
    /**
     * Pixel size of the last bitmap loadImage applied, 0 until then; used as the image's layout
     * size and subtracted from the text width.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    private String label2;
    private boolean multiline2 = false;
    /**
     * Read only in addToLayout, so changing it after layout does not alter the listeners already
     * set on root.
     */
    private boolean clickEnabled2;

    /**
     * Used when clicks are not enabled but props.action is non-empty; hands the page listener the
     * props rather than the component itself.
     */
    private View.OnClickListener actionListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            pageListener.handleAction(props);
        }
    };

    /**
     * Attached to root, together with the inherited touchHandler, when clickEnabled2 is set.
     */
    public View.OnClickListener clickHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            pageListener.handleClick(ImageTextComponent.this);
        }
    };
    /**
     * Built in the constructor but replaced by a fresh LinearLayout in the text-only branch of
     * addToLayout; getView and loadBackground work on whichever root is current when they run.
     */
    LinearLayout root;

    public ImageTextComponent(Context ctxt, String text)
    {
        super(ctxt, text);
        clickEnabled2 = false;
        root = new LinearLayout(ctxt);
        backgroundColor = AppPreferences.getInstance(context).getDefaultBackgroundColor();
        backgroundColor = fixAlpha(backgroundColor);
        // Passes fillColor, which at this point holds whatever the base class initialised it to;
        // backgroundColor is not used.
        setDefaultColor(this.fillColor);
    }

    @Override
    public String getLabel()
    {
        return label2;
    }

    @Override
    public boolean getMultiline()
    {
        return multiline2;
    }

    @Override
    public void loadBackground(byte[] background)
    {
        int drawableID = 0;
        // A named drawable resource takes precedence over the byte array; getIdentifier yields 0
        // when no drawable has that name, which drops through to the bytes.
        if (!TextUtils.isEmpty(props.bgResource))
        {
            drawableID = context.getResources().getIdentifier(props.bgResource, "drawable", context.getPackageName());
        }
        try
        {
            if (drawableID > 0)
            {
                // Cached under the resource name, so every component naming the same drawable
                // shares one decoded bitmap.
                Bitmap img = BitmapCache.getInstance(context).get(props.bgResource);
                if (img == null)
                {
                    img = BitmapFactory.decodeResource(context.getResources(), drawableID);
                    if (img != null)
                        BitmapCache.getInstance(context).put(props.bgResource, img);
                }

                // Bitmaps that carry a nine-patch chunk stretch by that chunk, others are drawn
                // plainly. If decoding returned null, this call throws and the catch below absorbs
                // it, leaving root's background as it was.
                if (NinePatch.isNinePatchChunk(img.getNinePatchChunk()))
                    cachedBackground = new NinePatchDrawable(img, img.getNinePatchChunk(), new Rect(), null);
                else
                    cachedBackground = new BitmapDrawable(img);

                root.setBackgroundDrawable(cachedBackground);
            }
            else if (background != null)
            {
                // Cached under backgroundKey, so a later call with the same key reuses the stored
                // bitmap and ignores the bytes passed in.
                Bitmap img = BitmapCache.getInstance(context).get(props.backgroundKey);
                if (img == null)
                {
                    img = BitmapFactory.decodeByteArray(background, 0, background.length);
                    if (img != null)
                        BitmapCache.getInstance(context).put(props.backgroundKey, img);
                }

                if (NinePatch.isNinePatchChunk(img.getNinePatchChunk()))
                    cachedBackground = new NinePatchDrawable(img, img.getNinePatchChunk(), new Rect(), null);
                else
                    cachedBackground = new BitmapDrawable(img);

                root.setBackgroundDrawable(cachedBackground);
            }
        }
        catch (OutOfMemoryError e)
        {
            // Decode failures, running out of memory included, are printed and swallowed, and the
            // component keeps its previous background.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void setClickEnabled(boolean clickEnabled)
    {
        this.clickEnabled2 = clickEnabled;
    }

    @Override
    public void setLabel(String label)
    {
        this.label2 = label;
    }

    @Override
    public void setMultiline(boolean multiline)
    {
        this.multiline2 = multiline;
    }

    @Override
    public void addToLayout(LayoutContext layoutInfo)
    {

        if (container == null)
            return;

        if (text != null)
        {
            // Collapses each run of dollar signs to one: "a$$$$b" becomes "a$$b" after one pass
            // and "a$b" after the next, and the loop is needed because a single replace on "$$$"
            // still leaves "$$".
            while (text.contains("$$"))
                text = text.replace("$$", "$");
            // Only one trailing newline is dropped, so "hi\n\n" keeps one.
            if (text.endsWith("\n"))
                text = text.substring(0, text.length() - 1);
            // font style 4 means underlined text
            if (props != null && props.style != null && props.style.getFontStyle() == 4)
            {
                String str = "<u>" + text + "</u>";
                textView.setText(Html.fromHtml(str));
            }
            else
            {
                textView.setText(text);
            }

            // The colour is reapplied only when setTextColor was called; otherwise the TextView
            // keeps its own default.
            if (textColorSet)
                textView.setTextColor(textColor);
        }

        setDefaultColor(fillColor);
        // From here the field named height holds the row's layout width. For example, bounds of
        // 400, a width of -1 and margins of 10 and 10 give 380.
        height = props.getWidth(layoutInfo.bounds.width());
        if (height == -1)
        {
            height = layoutInfo.bounds.width() - (props.getMarginLeft(layoutInfo.bounds.width()) + props.getMarginRight(layoutInfo.bounds.width()));
        }

        // Room left for text after horizontal padding: 380 minus paddings of 5 and 5 gives 370,
        // and a 48-pixel image later brings it down to 322.
        int textWidth = height - (props.getPaddingLeft(height) + props.getPaddingRight(height));
        // A requested height of zero or less is replaced by the measured height further down.
        int height2 = props.getHeight(layoutInfo.bounds.height());

        LinearLayout.LayoutParams params;
        if (imageView != null)
        {

            // A fixed id lets the text be placed relative to the image with LEFT_OF or RIGHT_OF.
            imageView.setId(1);
            root.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout rl = new RelativeLayout(context);
            // addToLayout can run only once per instance here, because a second call would add
            // imageView to a new RelativeLayout while it still has a parent, and Android throws
            // for that.
            root.addView(rl);

            // The image is sized to the bitmap's own pixel size and centred vertically in the row.
            final RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
            imageParam.addRule(RelativeLayout.CENTER_VERTICAL);
            final RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // With rightToLeft the image sits on the right and the text goes to its left, mirroring
            // the normal layout.
            if (rightToLeft)
                imageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            rl.addView(imageView, imageParam);

            textWidth = textWidth - imageWidth;
            if (text != null)
            {

                if (rightToLeft)
                    rparam.addRule(RelativeLayout.LEFT_OF, imageView.getId());
                else
                    rparam.addRule(RelativeLayout.RIGHT_OF, imageView.getId());

                rparam.addRule(RelativeLayout.CENTER_VERTICAL);
                rparam.width = textWidth;
                rl.addView(textView, rparam);
            }

            if (props.gradient != null)
            {
                // The gradient takes the layout width, which the field named height holds here.
                props.gradient.setSize(height);
                cachedBackground = MiscUtils.createGradientDrawable(props.gradient, fillColor);
                root.setBackgroundDrawable(cachedBackground);
            }
            else if (backgroundColorSet)
                root.setBackgroundColor(fillColor);

            // Click handling is exclusive. Enabled clicks win over a configured action, and with
            // neither, root is tinted as dimmed and the props are marked dimmed.
            if (clickEnabled2)
            {
                root.setClickable(true);
                root.setFocusable(true);
                root.setOnClickListener(clickHandler);
                root.setOnTouchListener(touchHandler);
                root.setMinimumHeight(maxIconSize);
            }
            else if (!TextUtils.isEmpty(props.action))
            {
                root.setOnClickListener(actionListener);
            }
            else
            {
                // The untinted list is saved before tinting so the original tint stays available
                // afterwards.
                tintList = root.getBackgroundTintList();
                applyTint(root, props, null, true);
                props.dimmed = true;
            }

            // Padding is set before measuring so the measured height includes it.
            if (this.textPadding != null)
            {
                textView.setPadding(textPadding.left, textPadding.top, textPadding.right, textPadding.bottom);
            }

            // Measured with no constraints, so the result is the content's natural size.
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            root.measure(spec, spec);

            // A requested height of 0, with a measured height of 64, gives a row 64 high. The
            // field named width then holds this height, and the LayoutParams take height as the
            // layout width and width as the layout height.
            if (height2 <= 0)
                height2 = root.getMeasuredHeight();
            width = height2;
            params = new LinearLayout.LayoutParams(height, width);
            params.setMargins(props.getMarginLeft(layoutInfo.bounds.width()), props.getMarginTop(layoutInfo.bounds.width()), props.getMarginRight(layoutInfo.bounds.width()),
                    props.getMarginBottom(layoutInfo.bounds.width()));
            params.gravity = getGravity();
        }
        else
        {
            if (text != null)
            {
                // Replaces the root built in the constructor; getView returns this new one from
                // now on.
                root = new LinearLayout(context);
                root.setOrientation(LinearLayout.HORIZONTAL);
                if (clickEnabled2)
                {
                    root.setOnClickListener(clickHandler);
                    root.setOnTouchListener(touchHandler);
                    root.setTag(props);

                    if (props.gradient != null)
                    {
                        // Without an image, the gradient and fill colour are applied only when
                        // clicks are enabled.
                        props.gradient.setSize(height);
                        cachedBackground = MiscUtils.createGradientDrawable(props.gradient, fillColor);
                        root.setBackgroundDrawable(cachedBackground);
                    }
                    else if (backgroundColorSet)
                        root.setBackgroundColor(fillColor);
                }
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                textView.setFocusable(true);
                // The text takes the whole computed text width, since no image width is subtracted
                // in this branch.
                params.width = textWidth;
                root.addView(textView, params);
            }
            else
            {
                // With neither image nor text, nothing is added to the container.
                return;
            }

            if (this.textPadding != null)
            {
                textView.setPadding(textPadding.left, textPadding.top, textPadding.right, textPadding.bottom);
            }
            // Alignment inside the TextView comes from props.align here, with vertical centring
            // for left and right.
            applyGravityTo(textView);

            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            root.measure(spec, spec);

            if (height2 <= 0)
                height2 = root.getMeasuredHeight();
            width = height2;
            params = new LinearLayout.LayoutParams(height, width);
            params.gravity = getGravity();
            params.setMargins(props.getMarginLeft(layoutInfo.bounds.width()), props.getMarginTop(layoutInfo.bounds.width()), props.getMarginRight(layoutInfo.bounds.width()),
                    props.getMarginBottom(layoutInfo.bounds.width()));
        }

        container.addView(root, params);
    }

    public void showPopup()
    {
        if (props.animation != null)
            applyAnimation(props.animation, getView());
    }

    public void loadImage(byte[] image)
    {

        // Later calls, such as those from onEvent, reuse the same ImageView, so the attached view
        // keeps its place in the row.
        if (imageView == null)
            imageView = new ImageView(context);

        // A scaleType of -1 stretches the bitmap to the view's bounds; any other value is
        // converted by MiscUtils.
        if (props.scaleType == -1)
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        else
            imageView.setScaleType(MiscUtils.toScaleType(props.scaleType));

        int drawableID = 0;
        // As with backgrounds, a named drawable resource takes precedence over the byte array; its
        // bitmap is cached under imageResource, the decoded bytes under imageKey.
        if (!TextUtils.isEmpty(props.imageResource))
        {
            drawableID = context.getResources().getIdentifier(props.imageResource, "drawable", context.getPackageName());
        }

        Bitmap img = null;
        try
        {
            if (drawableID > 0)
            {
                img = BitmapCache.getInstance(context).get(props.imageResource);
                if (img == null)
                {
                    img = BitmapFactory.decodeResource(context.getResources(), drawableID);
                    if (img != null)
                        BitmapCache.getInstance(context).put(props.imageResource, img);
                }
            }
            else if (image != null)
            {
                // A later call with the same imageKey shows the cached bitmap even if the bytes
                // differ.
                img = BitmapCache.getInstance(context).get(props.imageKey);
                if (img == null)
                {
                    img = BitmapFactory.decodeByteArray(image, 0, image.length);
                    if (img != null)
                        BitmapCache.getInstance(context).put(props.imageKey, img);
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            // A failed decode leaves img null, and the placeholder below then takes its place.
            e.printStackTrace();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        // no image given or none decoded: fall back to the placeholder drawable
        if (img == null)
        {
            img = BitmapCache.getInstance(context).get("alttext");
            if (img == null)
            {
                img = BitmapFactory.decodeResource(context.getResources(), R.drawable.alttext);
                if (img != null)
                    BitmapCache.getInstance(context).put("alttext", img);
            }
        }

        Drawable d = null;
        if (NinePatch.isNinePatchChunk(img.getNinePatchChunk()))
        {
            d = new NinePatchDrawable(img, img.getNinePatchChunk(), new Rect(), null);
        }
        else
        {
            d = new BitmapDrawable(img);
        }

        imageView.setImageDrawable(d);
        // The bitmap's pixel size becomes the image's layout size; for example, a 48 by 32 bitmap
        // gives a 48-wide image and takes 48 off the text width.
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
    }

    /**
     * Gravity for root inside its parent. Left and right are swapped when rightToLeft is true, and
     * both are also vertically centred. The result is LEFT when align is null or unmatched.
     */
    public int getGravity()
    {
        if (props.align == null)
            return Gravity.LEFT;

        if (props.align.equalsIgnoreCase("C") || props.align.equalsIgnoreCase("Center"))
            return Gravity.CENTER;
        else if (props.align.equalsIgnoreCase("L") || props.align.equalsIgnoreCase("Left"))
        {
            if (rightToLeft)
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            else
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
        }
        else if (props.align.equalsIgnoreCase("R") || props.align.equalsIgnoreCase("Right"))
        {
            if (rightToLeft)
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            else
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        }

        return Gravity.LEFT;
    }

    public void updateText(String value)
    {
        // Keeps props.value in step with what is shown; setTextValue updates both the text field
        // and the TextView.
        props.value = value;
        setTextValue(value);
    }

    public void applyGravityTo(TextView textView)
    {

        // A null or unmatched align leaves the TextView's gravity untouched, unlike getGravity,
        // which falls back to LEFT.
        if (props.align == null)
            return;

        if (props.align.equalsIgnoreCase("C") || props.align.equalsIgnoreCase("Center"))
            textView.setGravity(Gravity.CENTER);
        else if (props.align.equalsIgnoreCase("L") || props.align.equalsIgnoreCase("Left"))
        {
            if (rightToLeft)
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            else
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        else if (props.align.equalsIgnoreCase("R") || props.align.equalsIgnoreCase("Right"))
        {
            if (rightToLeft)
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            else
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public View getView()
    {
        return root;
    }

    @Override
    public void onEvent(LayoutEvent event, LayoutContext layoutInfo)
    {

        // Repeats the sizing from addToLayout for new bounds. Here any negative width, not only
        // -1, falls back to the bounds minus the margins.
        height = props.getWidth(layoutInfo.bounds.width());
        if (height < 0)
            height = layoutInfo.bounds.width() - (props.getMarginLeft(layoutInfo.bounds.width()) + props.getMarginRight(layoutInfo.bounds.width()));

        int textWidth = height - (props.getPaddingLeft(height) + props.getPaddingRight(height));
        int height2 = props.getHeight(layoutInfo.bounds.height());

        // Reloads the image and resizes its layout params. This relies on addToLayout having
        // attached imageView, because a view that was never added has no layout params.
        if (props.imageData != null)
        {
            loadImage(props.imageData);
            imageView.getLayoutParams().width = imageWidth;
            imageView.getLayoutParams().height = imageHeight;
            textWidth = textWidth - imageWidth;
        }

        // Depends in the same way on addToLayout having added textView.
        if (text != null)
            textView.getLayoutParams().width = textWidth;

        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        root.measure(spec, spec);

        if (height2 <= 0)
            height2 = root.getMeasuredHeight();
        width = height2;
        // root's layout height gets the requested or measured height, and its layout width gets
        // the value held in the field named height.
        root.getLayoutParams().height = width;
        root.getLayoutParams().width = height;
    }

    @Override
    public void bindData(Component data)
    {
        // Only the background is taken from the bound data; text and image are left as they are.
        loadBackground(data.backgroundData);
    }
}
