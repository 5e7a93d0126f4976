/*
 * Shows one string in a TextView placed inside a LinearLayout, wrapper, which is what goes into
 * the parent container and what getView returns. Calls need an order: applyProps comes first,
 * because setBackground, setTypeface, addToLayout and the rest read the stored props, then
 * applyStyle for colours, size and typeface, then addToLayout to size, measure and attach the
 * views. bindData paints a background from a named resource or from bytes through BitmapCache.
 * refresh and invalidateView switch the click listeners off and on, dimming and restoring the
 * tint.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdelia.webaxn.utils.MiscUtils;

import unnamed.BitmapCache;
import unnamed.Component;
import unnamed.LayoutEvent;

/**
 * Text widget that wraps a TextView in its own LinearLayout (wrapper); that wrapper, not the
 * TextView, is what getView returns and what gets added to the parent container.
 */
public class TextComponent extends BaseWidget
{
    /**
     * Set by applyProps; most methods read it without a null check, so it must be set first.
     */
    public Component props;
    /**
     * Set by setBackground; subclasses read it to decide whether to paint fillColor.
     */
    public boolean backgroundColorSet = false;
    /**
     * Set by setTextColor; subclasses reapply textColor only when it is true.
     */
    public boolean textColorSet = false;
    private String label = null;
    private boolean multiline = false;

    /**
     * Attached to textView by addToLayout and invalidateView when clicks are enabled, and reports
     * this component to the page listener.
     */
    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            pageListener.handleClick(TextComponent.this);
        }
    };

    protected TextView textView;
    public int textColor;
    public float textSize;
    protected String text;
    /**
     * This initialiser runs after the superclass constructor returns, so it sees whatever context
     * that constructor stored.
     */
    private LinearLayout wrapper = new LinearLayout(context);
    /**
     * Read by addToLayout and invalidateView, so a change made after layout takes effect only on
     * the next invalidateView.
     */
    private boolean clickEnabled;

    public TextComponent(Context ctxt)
    {
        super(ctxt);
        textView = new TextView(ctxt);
        textColor = -1;
        textSize = -1;
        clickEnabled = false;
    }

    public TextComponent(Context ctxt, String text)
    {
        super(ctxt);
        this.text = text;
        this.textSize = -1;
        textView = new TextView(ctxt);
        textColor = -1;
        clickEnabled = false;
    }

    public String getText()
    {
        return text;
    }

    public TextView getTextView()
    {
        return textView;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean getMultiline()
    {
        return multiline;
    }

    /**
     * Sets horizontal gravity from props.align, swapping left and right when rightToLeft is true.
     * Does nothing when align is null, and an unmatched align value leaves gravity unchanged.
     */
    public void applyGravity()
    {
        if (props.align == null)
            return;

        if (props.align.equalsIgnoreCase("C") || props.align.equalsIgnoreCase("Center"))
            textView.setGravity(Gravity.CENTER);
        else if (props.align.equalsIgnoreCase("L") || props.align.equalsIgnoreCase("Left"))
        {
            if (rightToLeft)
                textView.setGravity(Gravity.RIGHT);
            else
                textView.setGravity(Gravity.LEFT);
        }
        else if (props.align.equalsIgnoreCase("R") || props.align.equalsIgnoreCase("Right"))
        {
            if (rightToLeft)
                textView.setGravity(Gravity.LEFT);
            else
                textView.setGravity(Gravity.RIGHT);
        }

        // Vertical alignment is merged into the horizontal bits just chosen. For example, align
        // "L" with rightToLeft and valign "B" ends as RIGHT | BOTTOM, and an unmatched valign
        // leaves gravity as it is.
        if (props.valign == null)
            return;

        int horizontal = textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (props.valign.equalsIgnoreCase("M") || props.valign.equalsIgnoreCase("Middle"))
            textView.setGravity(horizontal | Gravity.CENTER_VERTICAL);
        else if (props.valign.equalsIgnoreCase("B") || props.valign.equalsIgnoreCase("Bottom"))
            textView.setGravity(horizontal | Gravity.BOTTOM);
        else if (props.valign.equalsIgnoreCase("T") || props.valign.equalsIgnoreCase("Top"))
            textView.setGravity(horizontal | Gravity.TOP);
    }

    public void loadBackground(byte[] background)
    {
        int drawableID = 0;
        // A named drawable resource takes precedence over the byte array; getIdentifier gives 0
        // when no such drawable exists.
        if (!TextUtils.isEmpty(props.bgResource))
        {
            drawableID = context.getResources().getIdentifier(props.bgResource, "drawable", context.getPackageName());
        }

        try
        {
            if (drawableID > 0)
            {
                Bitmap img = BitmapCache.getInstance(context).get(props.bgResource);
                if (img == null)
                {
                    img = BitmapFactory.decodeResource(context.getResources(), drawableID);
                    if (img != null)
                        BitmapCache.getInstance(context).put(props.bgResource, img);
                }

                if (NinePatch.isNinePatchChunk(img.getNinePatchChunk()))
                    cachedBackground = new NinePatchDrawable(img, img.getNinePatchChunk(), new Rect(), null);
                else
                    cachedBackground = new BitmapDrawable(img);

                wrapper.setBackgroundDrawable(cachedBackground);
            }
            else if (background != null)
            {
                // Cached under backgroundKey, so the bytes are decoded only the first time that
                // key is seen.
                Bitmap img = BitmapCache.getInstance(context).get(props.backgroundKey);
                if (img == null)
                {
                    img = BitmapFactory.decodeByteArray(background, 0, background.length);
                    if (img != null)
                        BitmapCache.getInstance(context).put(props.backgroundKey, img);
                }

                // If decoding returned null, this call throws and the catch below leaves the
                // background unchanged.
                if (NinePatch.isNinePatchChunk(img.getNinePatchChunk()))
                    cachedBackground = new NinePatchDrawable(img, img.getNinePatchChunk(), new Rect(), null);
                else
                    cachedBackground = new BitmapDrawable(img);

                wrapper.setBackgroundDrawable(cachedBackground);
            }
        }
        catch (OutOfMemoryError e)
        {
            // Failures, memory exhaustion included, are printed and swallowed, and the tint step
            // below still runs.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The tint list is captured before any dimming tint so that invalidateView can restore it;
        // props.dimmed is set during layout when clicks are disabled.
        tintList = wrapper.getBackgroundTintList();
        if (props.dimmed)
            applyTint(wrapper, props, null, true);
    }

    public void setLetterSpacing(float letterSpacing)
    {
        textView.setLetterSpacing(letterSpacing);
    }

    public void setLineSpacing(float lineSpacing)
    {
        // Keeps the current multiplier and passes lineSpacing as the extra spacing added to each
        // line.
        float mult = textView.getLineSpacingMultiplier();
        textView.setLineSpacing(lineSpacing, mult);
    }

    public void setTextSize(float textSize)
    {
        this.textSize = textSize;
        textView.setTextSize(textSize);
    }

    public void setTypeface(int fontStyle)
    {
        // Needs props with a style already stored; the style's typeface is combined with the
        // normalised font style.
        textView.setTypeface(this.props.style.getTypeface(), BaseWidget.normalizeStyle(fontStyle));
    }

    public void setClickEnabled(boolean clickEnabled)
    {
        this.clickEnabled = clickEnabled;
    }

    public void applyProps(Component props)
    {
        this.props = props;
        // A positive maxLines fixes the line count and ends overflowing text with an ellipsis; 0
        // or less leaves the line settings unchanged.
        if (props.maxLines > 0)
        {
            textView.setLines(props.maxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (!TextUtils.isEmpty(props.contentDescription))
        {
            // Set on wrapper because that is the view placed in the container.
            wrapper.setContentDescription(props.contentDescription);
        }
    }

    public void setSpannedText(Spanned text)
    {
        // The plain string is kept in text, while the TextView receives the styled spans.
        this.text = text.toString();
        textView.setText(text);
    }

    public void setTextValue(String text)
    {
        this.text = text;
        textView.setText(text);
    }

    /**
     * Stores the colour in fillColor, which setBackground and the gradient code read as the
     * background colour. A gradient takes precedence over a plain colour, and the plain colour is
     * only applied when the style declares one.
     */
    public void setBackground(int backgroundColor)
    {
        backgroundColorSet = true;
        this.fillColor = backgroundColor;

        // Reads the props field, not an argument, so applyProps must have run first; the gradient
        // is sized to the current value of width.
        if (props.gradient != null)
        {
            props.gradient.setSize(width);
            cachedBackground = MiscUtils.createGradientDrawable(props.gradient, fillColor);
            wrapper.setBackgroundDrawable(cachedBackground);
        }
        else if (props.style.hasBackgroundColor())
            wrapper.setBackgroundColor(backgroundColor);
    }

    public void setTextColor(int color)
    {
        textColorSet = true;
        this.textColor = color;
        textView.setTextColor(color);
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setMultiline(boolean multiline)
    {
        this.multiline = multiline;
    }

    public void applyStyle(Component props)
    {
        if (props.style != null)
        {
            // Color.parseColor throws for a string it cannot parse, which would stop the remaining
            // style steps.
            setTextColor(BaseWidget.fixAlpha(Color.parseColor(props.style.getTextColor())));
            setBackground(BaseWidget.fixAlpha(props.style.getBackgroundColor()));

            setTextSize(props.style.getTextSize());
            setTypeface(props.style.getFontStyle());
            setLetterSpacing(props.style.getLetterSpacing());
            setLineSpacing(props.style.getLineSpacing());
        }
    }

    public void addToLayout(LayoutContext layoutInfo)
    {
        // Nothing is attached when there is no container or no text.
        if (this.container == null || text == null)
            return;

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

        // Lets long text wrap instead of scrolling sideways.
        textView.setHorizontallyScrolling(false);

        // Without clicks the props are only marked dimmed here; loadBackground or refresh applies
        // the tint later.
        if (clickEnabled)
        {
            textView.setOnClickListener(clickListener);
            textView.setOnTouchListener(touchHandler);
            textView.setMinimumHeight(maxIconSize);
        }
        else
        {
            props.dimmed = true;
        }

        // Explicit padding wins; otherwise one pixel of horizontal padding is used on each side.
        if (this.textPadding != null)
            textView.setPadding(textPadding.left, textPadding.top, textPadding.right, textPadding.bottom);
        else
            textView.setPadding(1, 0, 1, 0);

        applyGravity();

        // A negative width means filling the bounds: bounds of 400 with margins of 8 and 8 give
        // 384.
        int width_ = props.getWidth(layoutInfo.bounds.width());
        if (width_ < 0)
            width_ = layoutInfo.bounds.width() - (props.getMarginLeft(layoutInfo.bounds.width()) + props.getMarginRight(layoutInfo.bounds.width()));

        int height_ = props.getHeight(layoutInfo.bounds.height());

        // The requested sizes go on textView, while wrapper itself is measured below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width_, height_);
        // A second addToLayout call would add textView while it already has a parent, which
        // Android rejects with an exception.
        wrapper.addView(textView, params);

        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Unconstrained measurement gives wrapper's natural width and height.
        wrapper.measure(spec, spec);

        // The container's layout height below receives the measured height.
        width = wrapper.getMeasuredWidth();
        height = wrapper.getMeasuredHeight();

        // Takes the full container width with the measured height, for example 40, and uses the
        // same margins as the width calculation.
        LinearLayout.LayoutParams containerParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        containerParam.setMargins(props.getMarginLeft(layoutInfo.bounds.width()),
                props.getMarginTop(layoutInfo.bounds.width()), props.getMarginRight(layoutInfo.bounds.width()), props.getMarginBottom(layoutInfo.bounds.width()));
        container.addView(wrapper, containerParam);
    }

    @Override
    public void refresh()
    {
        // refresh disables the widget: it clears enabled, removes the listeners and applies the
        // dim tint when the props are marked dimmed.
        props.enabled = false;
        textView.setOnClickListener(null);
        textView.setOnTouchListener(null);
        textView.setClickable(false);
        textView.setFocusable(false);

        if (props.dimmed)
            applyTint(wrapper, props, null, true);
    }

    @Override
    public void invalidateView()
    {
        props.enabled = true;
        // Listeners come back only when clicks are enabled; the saved tintList undoes a dim tint,
        // and dimmed is then cleared.
        if (clickEnabled)
        {
            textView.setOnClickListener(clickListener);
            textView.setOnTouchListener(touchHandler);
            textView.setClickable(true);
            textView.setFocusable(true);
        }

        if (props.dimmed)
        {
            applyTint(wrapper, props, tintList, false);
            props.dimmed = false;
        }
    }

    @Override
    public Component getTagData()
    {
        return props;
    }

    @Override
    public View getView()
    {
        return wrapper;
    }

    @Override
    public void onEvent(LayoutEvent event, LayoutContext layoutInfo)
    {
        // Recomputes the sizes addToLayout chose and writes them into textView's existing params.
        // The cast holds only because addToLayout gave textView LinearLayout params, so
        // addToLayout must have run first.
        int width_ = props.getWidth(layoutInfo.bounds.width());
        if (width_ < 0)
            width_ = layoutInfo.bounds.width() - (props.getMarginLeft(layoutInfo.bounds.width()) + props.getMarginRight(layoutInfo.bounds.width()));

        int height_ = props.getHeight(layoutInfo.bounds.height());

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.width = width_;
        params.height = height_;

        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        wrapper.measure(spec, spec);

        // width follows the new measurement, and setBackground reads it to size a gradient.
        width = wrapper.getMeasuredWidth();
        height = wrapper.getMeasuredHeight();
    }

    @Override
    public void bindData(Component data)
    {
        loadBackground(data.backgroundData);
    }
}
