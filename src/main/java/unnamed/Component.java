/*
 * Holds the settings of one page element as public fields, which DocumentRenderer fills by
 * reflection from attributes of the same name, plus nested spec objects and list entries it fills
 * from child elements. The size getters turn the stored width, height, margins and paddings into
 * pixels through one scale step, so a caller passing the parent size gets a usable value whether
 * or not percentSizes is set. Fields stay public and non-final because the renderer's field lookup
 * skips static and final fields.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import com.evdelia.webaxn.ui.BaseWidget;

import java.util.Vector;

/**
 * One element of a page: what it shows, how it looks and the widget bound to it. Sub-objects a
 * widget checks for null stay null until the page sets them.
 */
public class Component {

    // the element name of the page document: the simple class name of the widget that shows it
    public String kind;
    public int type;
    public String id;
    public String name;
    public String text;
    public String label;
    public String value;
    // an input that must have a value before the page sends a request (PageView)
    public boolean required;

    // actions and links
    public String action;
    public String actionId;
    public String link;
    public String target;
    public String clickAction;
    public String clickText;
    public String selectText;
    public String onSelectText;
    public String onAction;
    public String offAction;
    public String textSource;
    public String storeKey;
    public boolean submitIndex;

    // layout
    public String align;
    public String alignment;
    public String valign;
    public String verticalAlign;
    public String widthMode;
    public String heightMode;
    public String widthSpec;
    public String contentDescription;
    /**
     * DocumentRenderer sets this from the display metrics for page components; menu components
     * keep the default 1 unless their element gives a density attribute.
     */
    public float density = 1f;
    public int maxLines;
    public int scaleType = -1;
    public int buttonStyle;
    public int buttonType;
    public int checkboxStyle;

    // Sizes in pixels, or in percent of the parent size when percentSizes is set. A width of -1
    // means not fixed; the height defaults to wrapping the content.
    public boolean percentSizes;
    public int width = -1;
    /**
     * WRAP_CONTENT is negative, so scale() passes this default through unchanged even when
     * percentSizes is set.
     */
    public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    // images and backgrounds
    public String mask;
    public String pressedTint;
    public String drawableName;
    public String bgResource;
    public String backgroundResName;
    public String backgroundResource;
    public String backgroundImageName;
    public String backgroundKey;
    public String backgroundImageKey;
    public String imageKey;
    public String imageName;
    public String imageResName;
    public String imageResource;
    public String imageSource;
    public byte[] imageData;
    public byte[] backgroundData;
    public byte[] backgroundImageData;
    public byte[] rawData;
    public boolean imageLoaded;
    /**
     * Attributes cannot fill these bitmaps: the renderer's set() handles only String, byte[], int,
     * long, float and boolean fields and skips the rest.
     */
    public Bitmap capturedImage;
    public Bitmap selectedImage;
    public Bitmap iconImage;

    // state flags
    public boolean enabled = true;
    public boolean dimmed;
    public boolean tinted;
    public boolean greyedOut;
    public boolean disabledTint;
    public boolean disabledTinted;
    public boolean tintDisabled;
    public boolean showDisabled;
    public boolean alphaOnPress;
    public float pressedAlpha = 1f;

    // appearance
    public ColorSpec bgColor = new ColorSpec();
    public FloatSpec elevation;
    public TagSpec viewTag;
    public Accessibility accessibility;
    public DelegateProvider delegateProvider;
    public ShapeSpec shape;
    public ShapeSpec background;
    public GradientSpec gradient;
    public StrokeSpec stroke;
    public AnimationSpec animation;
    public TextFormat font;
    /**
     * Only textFormat starts non-null; font and textStyle stay null until a child element of that
     * name fills them.
     */
    public TextFormat textFormat = new TextFormat();
    public TextFormat textStyle;
    public WidgetStyle style;
    public WidgetStyle theme;
    public WidgetStyle styleAttributes;
    public WidgetStyle focusState;
    public WidgetStyle filledState;
    public WidgetStyle errorState;
    public ViewStyle viewStyle;

    // content
    public Vector<WidgetCell> children = new Vector<>();
    public Vector<ChoiceEntry> choices = new Vector<>();
    public Vector<OptionItem> options = new Vector<>();
    public Vector<ChoiceItem> items = new Vector<>();

    // bound widgets
    public BaseWidget widget;
    public BaseWidget widgetView;
    public BaseWidget ownerWidget;

    /**
     * Negative sizes are markers (-1 for no fixed width, WRAP_CONTENT), so they are returned as
     * they are, as are all sizes when percentSizes is false.
     */
    private int scale(int size, int parentSize) {
        if (size < 0 || !percentSizes) {
            return size;
        }
        // Integer arithmetic truncates: with percentSizes, width 33 and a parent of 1000 give 330;
        // a parent of 1001 gives 33033 / 100 = 330 as well.
        return size * parentSize / 100;
    }

    public int getWidth(int parentWidth) {
        return scale(width, parentWidth);
    }

    public int getHeight(int parentHeight) {
        return scale(height, parentHeight);
    }

    /**
     * Same result as getWidth(); both names lead to the one scale() call.
     */
    public int resolveWidth(int parentWidth) {
        return getWidth(parentWidth);
    }

    public int getMarginLeft(int parentWidth) {
        return scale(marginLeft, parentWidth);
    }

    public int getMarginRight(int parentWidth) {
        return scale(marginRight, parentWidth);
    }

    /**
     * Top and bottom margins take a percentage of the parent width, not its height: 10 percent of
     * a 720 wide parent is 72 whatever the parent height.
     */
    public int getMarginTop(int parentWidth) {
        return scale(marginTop, parentWidth);
    }

    public int getMarginBottom(int parentWidth) {
        return scale(marginBottom, parentWidth);
    }

    /**
     * These four names return exactly what getMarginLeft/Right/Top/Bottom return.
     */
    public int getLeftMargin(int parentWidth) {
        return getMarginLeft(parentWidth);
    }

    public int getRightMargin(int parentWidth) {
        return getMarginRight(parentWidth);
    }

    public int getTopMargin(int parentWidth) {
        return getMarginTop(parentWidth);
    }

    public int getBottomMargin(int parentWidth) {
        return getMarginBottom(parentWidth);
    }

    public int getPaddingLeft(int parentWidth) {
        return scale(paddingLeft, parentWidth);
    }

    public int getPaddingRight(int parentWidth) {
        return scale(paddingRight, parentWidth);
    }

    /**
     * Like the vertical margins, top and bottom paddings scale against the parent width.
     */
    public int getPaddingTop(int parentWidth) {
        return scale(paddingTop, parentWidth);
    }

    public int getPaddingBottom(int parentWidth) {
        return scale(paddingBottom, parentWidth);
    }

    public enum ComponentState {
        FOCUS, FILLED, ERROR
    }

    public static class Accessibility {
        public View.AccessibilityDelegate delegate;

        public View.AccessibilityDelegate getDelegate() {
            return delegate;
        }
    }

    public static class ColorSpec {
        public boolean set;
        public int value;

        public boolean isSet() {
            return set;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * build() returns a new AccessibilityDelegate on each call, so two calls never share one.
     */
    public static class DelegateProvider {
        public View.AccessibilityDelegate build() {
            return new View.AccessibilityDelegate();
        }
    }

    public static class FloatSpec {
        public float value;

        public float getValue() {
            return value;
        }
    }

    public static class GradientSpec {
        public int size;

        public void setSize(int size) {
            this.size = size;
        }
    }

    public static class ShapeSpec {
        public int height;

        public void setHeight(int h) {
            height = h;
        }
    }

    public static class StrokeSpec {
        public float width;

        public float getWidth() {
            return width;
        }
    }

    public static class TagSpec {
        public String value;

        public String getValue() {
            return value;
        }
    }

    /**
     * Text colour, size and face. One type serves font, textFormat and textStyle; the getters
     * with different names read the same values. A size or style of -1 means unset.
     */
    public static class TextFormat {
        /**
         * The renderer sets this to true whenever it fills a color attribute, so a colour value of
         * 0 can still be told apart from no colour.
         */
        public boolean colorSet;
        public int color;
        /**
         * Set by the renderer when it fills backgroundColor, the same way colorSet follows color.
         */
        public boolean backgroundColorSet;
        public int backgroundColor;
        public Typeface typeface;
        public int style = -1;
        public float size = -1f;
        public float letterSpacing;
        public float lineSpacing;

        public boolean hasColor() {
            return colorSet;
        }

        public int getColor() {
            return color;
        }

        public boolean hasTextColor() {
            return colorSet;
        }

        public int getTextColor() {
            return color;
        }

        public boolean hasBackgroundColor() {
            return backgroundColorSet;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        // "typeface" here is the face style (bold, italic), as BaseWidget.getTypefaceStyle reads it
        public boolean hasTypeface() {
            return style != -1;
        }

        public Typeface getTypeface() {
            return typeface;
        }

        public boolean hasStyle() {
            return style != -1;
        }

        public int getStyle() {
            return style;
        }

        public int getFontStyle() {
            return style;
        }

        public boolean hasTextSize() {
            // Compares exactly with -1f, so a size attribute of -1 also reads as unset.
            return size != -1f;
        }

        public float getTextSize() {
            return size;
        }

        public float getSize() {
            return size;
        }

        public float getFontSize() {
            return size;
        }

        public float getLetterSpacing() {
            return letterSpacing;
        }

        public float getLineSpacing() {
            return lineSpacing;
        }
    }
}
