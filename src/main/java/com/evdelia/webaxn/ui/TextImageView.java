/*
 * Builds a horizontal row that holds an optional image and a text, placed at absolute coordinates
 * inside an inherited container. The constructor prepares the text view and the row. bindItem
 * applies text styling, taking each value from the item's textStyle first, then from
 * AppPreferences. setImage, setBackgroundImage and bindData decode bitmaps through the shared
 * ImageCache. layoutItem then adds the children, picks the background and click behaviour, and
 * computes the width and height that getWidth and getHeight report. setImage must run before
 * layoutItem for the image to join the row, and layoutItem must run before applyLayoutParams,
 * which casts the row's layout params to AbsoluteLayout.LayoutParams; refresh and invalidateView
 * disable and re-enable the row, and reset drops all views and references.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdelia.webaxn.R;
import com.evdelia.webaxn.utils.MiscUtils;

import unnamed.AnimationSpec;
import unnamed.AppPreferences;
import unnamed.Component;
import unnamed.DisplayMetricsHelper;
import unnamed.ImageCache;
import unnamed.Padding;
import unnamed.ViewContext;
import unnamed.ViewStyle;
import unnamed.ViewUtils;

/**
 * Widget which shows an image next to a text in a horizontal layout.
 */
public class TextImageView extends BaseWidget
{
    /**
     * Applied by layoutItem as the row color when hasBackgroundColor is set and the model has no
     * background spec; written only through setBackgroundColor2.
     */
    public int backgroundColor2; //full color value
    private LinearLayout rowLayout = null;
    private Context context = null;
    private Component model = null;
    private ViewContext spec = null;
    /**
     * Only stored and returned; nothing in this class displays it.
     */
    private String extraText = null;

    private ImageView imageView = null;
    private TextView textView = null;
    /**
     * Pixel width of the bitmap last set by setImage; it stays 0 when no image was set, so
     * layoutItem then gives the text the whole pane width.
     */
    private int imageWidth = 0;

    public boolean hasBackgroundColor = false;
    public boolean hasTextColor = false;
    /**
     * Given in dp and converted to pixels in the constructor; layoutItem uses it as the floor
     * width for clickable rows whose text is uncut.
     */
    private int minWidth = 30;
    private boolean clickable;
    private String text;
    /**
     * Only stored and read back through isHighlighted.
     */
    private boolean highlighted = false;
    // scaling factor
    private static float density;

    /**
     * Installed by layoutItem and invalidateView only for clickable rows; it reports the widget
     * itself, unlike linkClickListener, which reports the model.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            pageListener.onItemClick(TextImageView.this);
        }
    };

    /**
     * Used by layoutItem for rows that are not clickable but whose model has a non-empty link.
     */
    private View.OnClickListener linkClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            pageListener.onLinkClick(TextImageView.this.model);
        }
    };

    /**
     * Constructor
     */
    public TextImageView(Context ctx, Component item, String exData, ViewContext viewSpec)
    {
        super(ctx);
        this.context = ctx;
        this.spec = viewSpec;
        this.model = item;

        // dp calculation
        DisplayMetricsHelper helper = DisplayMetricsHelper.getInstance(ctx);
        // density is static, so each new instance overwrites the value shared by all instances.
        density = helper.getMetrics().getDensity();
        // Converts the dp floor to pixels; with density 2.0 the default 30 becomes 60.
        minWidth = (int)(minWidth * density);

        if(model.background != null){
            // Gives the background spec the view height before layoutItem builds the background
            // drawable from it.
            model.background.setHeight(viewSpec.height);
        }

        // For type 27 text ending in a newline, the trailing newline is dropped.
        // With "ab\ncd\n" the text becomes "ab\ncd".
        if(item.type == 27 && exData != null && exData.endsWith("\n"))
        {
            // lastIndexOf removes only the final newline, so "ab\n\n" becomes "ab\n"; the
            // shortened text also makes layoutItem treat the text as cut, since its length no
            // longer matches model.value.
            text = exData.substring(0, exData.lastIndexOf("\n"));
        }
        else
        {
            text = exData;
        }

        textView = new TextView(ctx);

        // font style 4 is underline
        if(item.textStyle != null && item.textStyle.getFontStyle() == 4 && text != null)
        {
            // Html.fromHtml parses the whole string, so any markup characters already in the text
            // are interpreted as HTML rather than shown literally.
            String modifiedText = "<u>".concat(text).concat("</u>");
            textView.setText(Html.fromHtml(modifiedText));
        }
        else
        {
            textView.setText(text);
        }

        // backgroundColor and fillColor are inherited fields; the preference color is read once
        // here and passed through fixAlpha before use.
        backgroundColor = AppPreferences.getInstance(context).getBackgroundColor();
        backgroundColor = fixAlpha(backgroundColor);
        setDefaultColor(fillColor);

        // The row is the view returned by getView, added to the container by attachToParent and
        // removed by reset.
        rowLayout = new LinearLayout(context);

        //set content description
        if(!TextUtils.isEmpty(model.contentDescription)){
            rowLayout.setContentDescription(model.contentDescription);
        }
        //set styleId
        ViewStyle viewStyle = model.viewStyle;
        if(viewStyle != null){
            ViewUtils.setStyleId(rowLayout,viewStyle.getStyleId());
        }

        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Applies the given color to the text
     */
    @Override
    public void setForegroundColor(int color)
    {
        super.setForegroundColor(color);
        textView.setTextColor(color);
    }

    /**
     * Sets the padding values of the embedded layout
     */
    @Override
    public void setPadding(Padding pad)
    {
        int lpad = pad.left;
        int rpad = pad.right;
        // With rightToLeft on, the left and right padding are swapped, matching the reversed child
        // order in layoutItem and the mirrored gravity in getHorizontalGravity.
        if(rightToLeft)
        {
            // Example: left 4 and right 10 become left 10 and right 4 when rightToLeft is on.
            lpad = pad.right;
            rpad = pad.left;
        }

        rowLayout.setPadding(lpad, pad.top, rpad, pad.bottom);

        // With UNSPECIFIED the row is measured at its natural size, with no limit from a
        // parent.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The measured size must be taken after setPadding, so the new padding is part of the
        // width and height read below.
        rowLayout.measure(widthSpec, heightSpec);

        // A positive spec width or the value -3 keeps the width already held; any other value
        // replaces it with the measured width.
        if((spec.width > 0) || (spec.width == -3))
        {
            // Width already set
            // Do nothing
        }
        else
        {
            width = rowLayout.getMeasuredWidth();
        }

        // Height is always replaced by the measured height, whatever the spec says.
        height = rowLayout.getMeasuredHeight();
    }

    /**
     * Delegate method that returns the text view
     */
    public TextView getTextView()
    {
        return textView;
    }

    /**
     * Delegate method that returns the extra text
     */
    public String getExtraText()
    {
        return extraText;
    }

    /**
     * Returns whether the view is highlighted
     */
    public boolean isHighlighted()
    {
        return highlighted;
    }

    /**
     * Applies the item's animation to the view
     */
    public void applyStyle()
    {
        AnimationSpec aspec = model.animation;
        if(aspec != null)
        {
            applyAnimation(aspec,getView());
        }
    }

    /**
     * A drawable resource named by backgroundImageName takes priority over the byte data. The
     * decoded bitmap is cached under that name or under backgroundImageKey, and a nine-patch
     * bitmap becomes a stretchable NinePatchDrawable. Exceptions and OutOfMemoryError raised while
     * decoding are printed and leave the row background as it was.
     */
    public void setBackgroundImage(byte[] data)
    {
        int backimageId = 0;
        if(!TextUtils.isEmpty(model.backgroundImageName))
        {
            // getIdentifier returns 0 for an unknown name, which sends control to the byte-data
            // branch.
            backimageId = context.getResources().getIdentifier(model.backgroundImageName, "drawable", context.getPackageName());
        }

        try
        {
            Drawable drawable = null;

            if(backimageId > 0)
            {
                // The cache lookup runs before decoding, so rows sharing a background name decode
                // it only once.
                Bitmap pic = ImageCache.getInstance(context).get(model.backgroundImageName);

                if(pic == null)
                {
                    pic = BitmapFactory.decodeResource(context.getResources(), backimageId);

                    if(pic != null)
                    {
                        ImageCache.getInstance(context).put(model.backgroundImageName, pic);
                    }
                }

                // A valid nine-patch chunk lets the background stretch by its patches; other
                // bitmaps are drawn as a plain BitmapDrawable scaled to the row.
                if(NinePatch.isNinePatchChunk(pic.getNinePatchChunk()))
                {
                    NinePatchDrawable nine = new NinePatchDrawable(pic, pic.getNinePatchChunk(), new Rect(), null);
                    rowLayout.setBackgroundDrawable(nine);
                    drawable = nine;
                }
                else
                {
                    Drawable bg = new BitmapDrawable(pic);
                    rowLayout.setBackgroundDrawable(bg);
                    drawable = bg;
                }

                // cachedBackground is inherited state that holds whichever drawable was applied
                // last.
                cachedBackground = drawable;
            }
            else if(data != null)
            {
                Bitmap pic = ImageCache.getInstance(context).get(model.backgroundImageKey);

                if(pic == null)
                {
                    pic = BitmapFactory.decodeByteArray(data,0,data.length);

                    if(pic != null)
                    {
                        ImageCache.getInstance(context).put(model.backgroundImageKey, pic);
                    }
                }

                if(NinePatch.isNinePatchChunk(pic.getNinePatchChunk()))
                {
                    NinePatchDrawable nine = new NinePatchDrawable(pic, pic.getNinePatchChunk(), new Rect(), null);
                    rowLayout.setBackgroundDrawable(nine);
                    drawable = nine;
                }
                else
                {
                    Drawable bg = new BitmapDrawable(pic);
                    rowLayout.setBackgroundDrawable(bg);
                    drawable = bg;
                }
                cachedBackground = drawable;
            }
        }
        catch(java.lang.OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Saved after the background is applied, so invalidateView can restore this tint once a
        // greyed-out row is enabled again.
        tintList = rowLayout.getBackgroundTintList();

        if(model.greyedOut)
        {
            applyTint(rowLayout, model, null, true);
        }
    }

    public void setLetterSpacing(float letterSpacing)
    {
    	textView.setLetterSpacing(letterSpacing);
    }

    public void setLineSpacing(float lineSpacing)
    {
        // The current multiplier is kept, so only the extra spacing added between lines changes.
        float lineSpacingMultiplier = textView.getLineSpacingMultiplier();

        textView.setLineSpacing(lineSpacing, lineSpacingMultiplier);
    }

    public void setTextSize(float textSize)
    {
        // TextView.setTextSize(float) reads the value as scaled pixels (sp).
        textView.setTextSize(textSize);
    }

    public void setTypefaceStyle(int style)
    {
        // Without a textStyle, the default typeface takes the style.
        textView.setTypeface(model.textStyle != null ? model.textStyle.getTypeface() : null, normalizeStyle(style));
    }

    /**
     * Creates the image view on first use; layoutItem adds the image to the row only if it exists
     * by then.
     */
    public void setImage(byte[] data)
    {
        if(imageView == null)
        {
            imageView = new ImageView(context);
        }

        // Scale type describes how image must be fitted to container
        // layout. CROP/CENTER/CENTER_CROP etc.
        if(model.scaleType == -1)
        {
            // A scaleType of -1 stretches the image to fill its view on both axes; other values
            // are mapped by MiscUtils.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else
        {
            imageView.setScaleType(MiscUtils.toScaleType(model.scaleType));
        }

        int resId = 0;
        if(!TextUtils.isEmpty(model.imageName))
        {
            // A resource named by imageName takes priority over the byte data, as in
            // setBackgroundImage.
            resId = context.getResources().getIdentifier(model.imageName, "drawable", this.context.getPackageName());
        }

        Bitmap pic = null;

        // With neither a resource nor data, or when it fails to decode, a shared fallback bitmap
        // is used and cached under "alttext".
        if(resId > 0 || data != null)
        {
            try
            {
                if(resId > 0)
                {
                    pic = ImageCache.getInstance(context).get(model.imageName);

                    if(pic == null)
                    {
                        pic = BitmapFactory.decodeResource(context.getResources(), resId);

                        if(pic != null)
                        {
                            ImageCache.getInstance(context).put(model.imageName, pic);
                        }
                    }
                }
                else
                {
                    // Byte-data images are cached under imageKey rather than imageName.
                    pic = ImageCache.getInstance(context).get(model.imageKey);

                    if(pic == null)
                    {
                        pic = BitmapFactory.decodeByteArray(data,0,data.length);

                        if(pic != null)
                        {
                            ImageCache.getInstance(context).put(model.imageKey, pic);
                        }
                    }
                }
            }
            catch(java.lang.OutOfMemoryError e) {
                e.printStackTrace();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        if(pic == null)
        {
            // The fallback bitmap is decoded at most once and then served from the cache to every
            // widget that needs it.
            pic = ImageCache.getInstance(context).get("alttext");

            if(pic == null)
            {
                // fallback image resource
                pic = BitmapFactory.decodeResource(context.getResources(), R.drawable.alttext);

                if(pic != null)
                {
                    ImageCache.getInstance(context).put("alttext", pic);
                }
            }
        }

        Drawable drawable;

        // Nine-patch images keep their stretch regions; other bitmaps are wrapped as a plain
        // BitmapDrawable.
        if(NinePatch.isNinePatchChunk(pic.getNinePatchChunk()))
        {
            NinePatchDrawable nine = new NinePatchDrawable(pic, pic.getNinePatchChunk(), new Rect(), null);
            drawable = nine;
        }
        else
        {
            drawable = new BitmapDrawable(pic);
        }

        imageView.setImageDrawable(drawable);

        // The raw bitmap width in pixels, before any scaling by the image view.
        imageWidth = pic.getWidth();

        // Only runs when setImage follows layoutItem, since the row has layout params only after
        // that; example: a 300 px row with a 100 px image gives the text 200 px, and width stays
        // 300.
        if(rowLayout != null && rowLayout.getLayoutParams() != null && rowLayout.getLayoutParams().width > imageWidth)
        {
            textView.getLayoutParams().width = rowLayout.getLayoutParams().width - imageWidth;
            // measures width and height of the layout
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            rowLayout.measure(widthSpec, heightSpec);
            width = rowLayout.getLayoutParams().width;
            height = rowLayout.getMeasuredHeight();
        }
    }

    public void setClickable(boolean val)
    {
        // Only the flag is stored; it takes effect in layoutItem and invalidateView.
        this.clickable = val;
    }

    /**
     * Internal method to layout the view
     */
    public int layoutItem(AbsoluteLayout.LayoutParams pane)
    {
        // The text counts as uncut only when its length equals model.value's length; example:
        // value "ab\n" with text "ab" gives false.
        boolean textUncut = (text != null && model.value != null) && (text.length() == model.value.length());

        LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        if(imageView != null)
        {
            imgViewParams.setMargins(0, 0, 0, 0);
        }

        // rightToLeft puts the text before the image; otherwise the image comes first.
        if(rightToLeft)
        {
            if(textView != null)
            {
                // Under rightToLeft the text comes first, so with left-to-right children it sits
                // on the left and the image on the right.
                rowLayout.addView(textView, textViewParams);
            }

            if(imageView != null)
            {
                rowLayout.addView(imageView, imgViewParams);
            }
        }
        else
        {
            if(imageView != null)
            {
                rowLayout.addView(imageView, imgViewParams);
            }

            if(textView != null)
            {
                rowLayout.addView(textView, textViewParams);
            }
        }

        if(textView != null)
        {
            // getLayoutParams returns the textViewParams passed to addView, so the vertical
            // centring applies to the text within the row.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
        }

        // Background priority: the model's background spec first, then a color from
        // setBackgroundColor2, else transparent.
        if(model.background != null)
        {
            cachedBackground = MiscUtils.createBackground(model.background, fillColor);
            rowLayout.setBackgroundDrawable(cachedBackground);
        }
        else
        {
            if(hasBackgroundColor)
            {
                rowLayout.setBackgroundColor(backgroundColor2);
            }
            else
            {
                rowLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // A clickable row gets click, touch and focus handling and carries the model as its tag.
        if(clickable)
        {
            rowLayout.setClickable(true);
            rowLayout.setFocusable(true);
            rowLayout.setOnClickListener(clickListener);
            rowLayout.setOnTouchListener(touchHandler);
            rowLayout.setTag(model);
        }
        else
        {
            if(!TextUtils.isEmpty(model.link))
            {
                rowLayout.setOnClickListener(linkClickListener);
            }
            else
            {
                // A row with neither click handling nor a link is marked greyed out, which refresh
                // checks when it applies a tint.
                model.greyedOut = true;
            }
        }

        // The row takes the pane's width and position, with its height left to wrap its content.
        AbsoluteLayout.LayoutParams rowParams = new AbsoluteLayout.LayoutParams(pane.width, LinearLayout.LayoutParams.WRAP_CONTENT, pane.x, pane.y);
        rowLayout.setLayoutParams(rowParams);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // Example: a 320 px pane with a 64 px image gives the text 256 px, and the reported width
        // is the full 320.
        if(pane.width > imageWidth)
        {
            if(textUncut && textView != null)
            {
                textView.setGravity(getHorizontalGravity(textView));
            }

            textView.getLayoutParams().width = pane.width - imageWidth;
            rowLayout.measure(widthSpec, heightSpec);
            // The pane width is reported even if the measured row turns out narrower or wider.
            width = pane.width;
            height = rowLayout.getMeasuredHeight();
        }
        else
        {
            rowLayout.measure(widthSpec, heightSpec);
            width = rowLayout.getMeasuredWidth();
            height = rowLayout.getMeasuredHeight();

            if(clickable && textUncut)
            {
                // Example with density 2: a clickable uncut row measuring 40 px is reported as 60
                // px wide; the view itself is not resized.
                if(width < minWidth)
                {
                    width = minWidth;
                }
            }
        }

        int vgrav = getVerticalGravity(textView);
        int hgrav = getHorizontalGravity(textView);
        // Horizontal and vertical gravity are OR-ed, as Gravity flags combine bitwise.
        rowLayout.setGravity(hgrav | vgrav);

        // The returned value is the same height later reported by getHeight.
        return height;
    }

    public void setModel(Component data)
    {
        model = data;
    }

    public void setValue(String text)
    {
        // Updating model.value also changes the textUncut check in any later layoutItem call.
        model.value = text;
        setText(text);
    }

    public void setMaxLines(int maxLine)
    {
        textView.setMaxLines(maxLine);
        // setLines fixes the height at exactly maxLine lines, even when the text is shorter.
        textView.setLines(maxLine);

        if(1 == maxLine)
        {
            // Single-line mode is used only for a limit of 1; longer text is cut with an ellipsis
            // at the end.
            textView.setSingleLine(true);
        }

        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setSpannedText(Spanned text)
    {
        textView.setText(text);
    }

    public void setText(String text)
    {
        textView.setText(text);
    }

    public void setBackgroundColor2(int value)
    {
        // The color is applied now and remembered, so a later layoutItem applies it again when the
        // model has no background spec.
        hasBackgroundColor = true;
        backgroundColor2 = value;
        rowLayout.setBackgroundColor(value);
    }

    public void setTextColor(int color)
    {
        // hasTextColor records that some color was set explicitly.
        hasTextColor = true;
        textView.setTextColor(color);
    }

    public int getHorizontalGravity(TextView textView)
    {
        // Matching is case-insensitive and takes either the letter or the full word, so "c" and
        // "CENTER" both center.
        int gravity = Gravity.LEFT;

        if(model.align != null)
        {
            if(model.align.equalsIgnoreCase("C") || model.align.equalsIgnoreCase("Center"))
            {
                gravity = Gravity.CENTER;
            }
            else if(model.align.equalsIgnoreCase("L") || model.align.equalsIgnoreCase("Left"))
            {
                // Under rightToLeft, left and right alignment are swapped; centered text stays
                // centered. A missing or unknown align value gives LEFT.
                gravity = rightToLeft ? Gravity.RIGHT : Gravity.LEFT;
            }
            else if(model.align.equalsIgnoreCase("R") || model.align.equalsIgnoreCase("Right"))
            {
                gravity = rightToLeft ? Gravity.LEFT : Gravity.RIGHT;
            }
        }

        return gravity;
    }

    @Override
    public void reset()
    {
        // After this the widget holds no views, context or model, and the row is no longer in the
        // container.
        container.removeView(rowLayout);
        rowLayout.removeAllViews();
        rowLayout.setBackgroundDrawable(null);
        rowLayout.removeAllViewsInLayout();
        cachedBackground = null;
        rowLayout = null;
        imageView = null;
        textView = null;
        context = null;
        model = null;
        spec = null;
    }

    public int getVerticalGravity(TextView textView)
    {
        // A missing or unknown verticalAlign value gives CENTER, the same as "M" or "Middle".
        int gravity = Gravity.CENTER;

        if(model.verticalAlign != null)
        {
            if(model.verticalAlign.equalsIgnoreCase("M") || model.verticalAlign.equalsIgnoreCase("Middle"))
            {
                gravity = Gravity.CENTER;
            }
            else if(model.verticalAlign.equalsIgnoreCase("B") || model.verticalAlign.equalsIgnoreCase("Bottom"))
            {
                gravity = Gravity.BOTTOM;
            }
            else if(model.verticalAlign.equalsIgnoreCase("T") || model.verticalAlign.equalsIgnoreCase("Top"))
            {
                gravity = Gravity.TOP;
            }
        }

        return gravity;
    }

    /**
     * Disables the row: the model is marked not enabled, and all click, touch and focus handling
     * is removed from the row.
     */
    @Override
    public void refresh()
    {
        model.enabled = false;
        rowLayout.setOnClickListener(null);
        rowLayout.setOnTouchListener(null);
        rowLayout.setClickable(false);
        rowLayout.setFocusable(false);

        if(model.greyedOut)
        {
            // The tint is applied only to rows marked greyed out, which layoutItem does for rows
            // with neither click nor link.
            applyTint(rowLayout, model, null, true);
        }
    }

    public void setExtraText(String text)
    {
        this.extraText = text;
    }

    public void setHighlighted(boolean value)
    {
        highlighted = value;
    }

    /**
     * Each text setting is resolved by precedence: the item's textStyle value, then the user
     * preference, then the preference default. A text color is set only when the style has one or
     * a preference flag equals the string "true"; otherwise the text view keeps its color. With a
     * textStyle, letter and line spacing come from the style alone, without preference fallback,
     * and a background color is only ever taken from the style.
     */
    public void bindItem(Component item)
    {
        int color;

        if(item.textStyle != null)
        {
            if(item.textStyle.hasTextColor())
            {
                color = item.textStyle.getTextColor();
                color = fixAlpha(color);
                setTextColor(color);
            }
            else
            {
                // The text-color flag is checked before the theme flag, so when both are "true"
                // the plain text color wins.
                if(AppPreferences.getInstance(context).getTextColorFlag() != null && AppPreferences.getInstance(context).getTextColorFlag().equals("true"))
                {
                    color = AppPreferences.getInstance(context).getTextColor();
                    color = fixAlpha(color);
                    setTextColor(color);
                }
                else if(AppPreferences.getInstance(context).getThemeColorFlag() != null && AppPreferences.getInstance(context).getThemeColorFlag().equals("true"))
                {
                    color = AppPreferences.getInstance(context).getThemeTextColor();
                    color = fixAlpha(color);
                    setTextColor(color);
                }
            }

            if(item.textStyle.hasBackgroundColor())
            {
                int val = item.textStyle.getBackgroundColor();
                val = fixAlpha(val);
                setBackgroundColor2(val);
            }

            float fontsize = -1f;

            // -1 marks an unset font size at each level; example: style -1 and preference 18 gives
            // 18.
            if(item.textStyle.getFontSize() != -1)
            {
                fontsize = item.textStyle.getFontSize();
            }
            else if(AppPreferences.getInstance(context).getFontSize() != -1)
            {
                fontsize = AppPreferences.getInstance(context).getFontSize();
            }
            else
            {
                fontsize = AppPreferences.getInstance(context).getDefaultFontSize();
            }

            setTextSize(fontsize);

            if(item.textStyle.getFontStyle() != -1)
            {
                setTypefaceStyle(item.textStyle.getFontStyle());
            }
            else if(AppPreferences.getInstance(context).getFontStyle() != -1)
            {
                setTypefaceStyle(AppPreferences.getInstance(context).getFontStyle());
            }
            else
            {
                setTypefaceStyle(AppPreferences.getInstance(context).getDefaultFontStyle());
            }

            setLetterSpacing(item.textStyle.getLetterSpacing());
            setLineSpacing(item.textStyle.getLineSpacing());
        }
        else
        {
            int colorValue;
            if(AppPreferences.getInstance(context).getTextColorFlag() != null && AppPreferences.getInstance(context).getTextColorFlag().equals("true"))
            {
                colorValue = AppPreferences.getInstance(context).getTextColor();
                colorValue = fixAlpha(colorValue);
                setTextColor(colorValue);
            }
            else if(AppPreferences.getInstance(context).getThemeColorFlag() != null && AppPreferences.getInstance(context).getThemeColorFlag().equals("true"))
            {
                colorValue = AppPreferences.getInstance(context).getThemeTextColor();
                colorValue = fixAlpha(colorValue);
                setTextColor(colorValue);
            }

            if(AppPreferences.getInstance(context).getFontStyle() != -1)
            {
                setTypefaceStyle(AppPreferences.getInstance(context).getFontStyle());
            }
            else
            {
                setTypefaceStyle(AppPreferences.getInstance(context).getDefaultFontStyle());
            }

            if(AppPreferences.getInstance(context).getFontSize() != -1)
            {
                setTextSize(AppPreferences.getInstance(context).getFontSize());
            }
            else
            {
                setTextSize(AppPreferences.getInstance(context).getDefaultFontSize());
            }

            // Spacing preferences use -1f as their unset mark, like the font size and style.
            if(AppPreferences.getInstance(context).getLetterSpacing() != -1f)
            {
                setLetterSpacing(AppPreferences.getInstance(context).getLetterSpacing());
            }
            else
            {
                setLetterSpacing(AppPreferences.getInstance(context).getDefaultLetterSpacing());
            }

            if(AppPreferences.getInstance(context).getLineSpacing() != -1f)
            {
                setLineSpacing(AppPreferences.getInstance(context).getLineSpacing());
            }
            else
            {
                setLineSpacing(AppPreferences.getInstance(context).getDefaultLineSpacing());
            }
        }

    }

    /**
     * Re-enables the row: click handling returns only for clickable rows, and a greyed-out row
     * gets back the tint list saved by setBackgroundImage and loses its greyed-out mark.
     */
    @Override
    public void invalidateView()
    {
        model.enabled = true;

        if(clickable)
        {
            rowLayout.setOnClickListener(clickListener);
            rowLayout.setOnTouchListener(touchHandler);
            rowLayout.setClickable(true);
            rowLayout.setFocusable(true);
        }

        if(model.greyedOut)
        {
            applyTint(rowLayout, model, tintList, false);
            model.greyedOut = false;
        }
    }

    /**
     * Adds the embedded layout to the parent view
     */
    public void attachToParent()
    {
        // Nothing is added when the inherited container is still null.
        if(container != null)
        {
            if(model.textStyle != null && model.textStyle.hasTextColor())
            {
                // The style's text color is applied again through setForegroundColor, which also
                // passes it to the base class.
                int colorInt = fixAlpha(model.textStyle.getTextColor());
                setForegroundColor(colorInt);
            }

            container.addView(rowLayout);
            container.invalidate();
        }
    }

    /**
     * Returns the item model
     * @return Component
     */
    @Override
    public Component getTagData()
    {
        return model;
    }

    /**
     * Inherited method that returns the view
     */
    @Override
    public View getView()
    {
        return rowLayout;
    }

    /**
     * Internal method that returns width
     * @return int
     */
    @Override
    public int getWidth()
    {
        return width;
    }

    /**
     * Internal method that returns height
     * @return int
     */
    @Override
    public int getHeight()
    {
        return height;
    }

    /**
     * Internal method that resizes and repositions the embedded layout
     */
    @Override
    public void applyLayoutParams(AbsoluteLayout.LayoutParams params)
    {
        ((AbsoluteLayout.LayoutParams)rowLayout.getLayoutParams()).x = params.x;
        ((AbsoluteLayout.LayoutParams)rowLayout.getLayoutParams()).y = params.y;

        // The position is always copied, while width and height are replaced only when positive,
        // so 0 or a negative value keeps the current size; the cast relies on layoutItem having
        // given the row AbsoluteLayout params.
        if(params.width > 0)
        {
            ((AbsoluteLayout.LayoutParams)rowLayout.getLayoutParams()).width = params.width;
        }

        if(params.height > 0)
        {
            ((AbsoluteLayout.LayoutParams)rowLayout.getLayoutParams()).height = params.height;
        }
    }

    /**
     * Sets the image, then the background, then measures the row at its natural size; unlike
     * setPadding, this replaces the width whatever the spec width is.
     */
    @Override
    public void bindData(Component data)
    {
        this.setImage(data.imageData);
        this.setBackgroundImage(data.backgroundImageData);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        rowLayout.measure(widthSpec, heightSpec);
        width = rowLayout.getMeasuredWidth();
        height = rowLayout.getMeasuredHeight();
    }
}
