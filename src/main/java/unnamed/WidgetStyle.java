/*
 * Plain holder of style settings: code elsewhere writes the public fields and widgets read them
 * back through getters, each of which returns its field unchanged with no parsing or checking.
 * Defaults matter: text size starts at 14, chips are checkable, the checked and unchecked colours
 * start at -1, and every other field starts at zero, false or null.
 */
package unnamed;

import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * Style attributes of a component or of one of its options (switches, check buttons, radio
 * buttons, chips). Colours given as strings are colour-state-list specs parsed by MiscUtils;
 * empty means unset. Getters with different names that return the same field are the names
 * the different widgets use for one attribute.
 */
public class WidgetStyle {

    // text
    public Typeface typeface;
    /**
     * Null and "" both count as unset through hasTextColor; getTextColor and getTextColors return
     * the raw spec either way.
     */
    public String textColor;
    public float textSize = 14f; // sp
    public int fontStyle;
    public float letterSpacing;
    public float lineSpacing;

    /**
     * Kept apart from backgroundColor because every int, 0 included, is a usable colour, so only
     * this flag tells hasBackgroundColor whether one was given.
     */
    public boolean backgroundColorSet;
    public int backgroundColor;

    // 1 selects the styled (material) variant of switches, check and radio buttons
    public int skin;

    // switch and button tints; -1 means no colour
    public String buttonTint;
    public String thumbTint;
    public String trackTint;
    /**
     * Ints, unlike the String tints above, so they hold a single value rather than a
     * colour-state-list spec.
     */
    public int checkedColor = -1;
    public int uncheckedColor = -1;

    // chip group
    public boolean horizontalScroll;
    public float chipSpacingHorizontal;
    public float chipSpacingVertical;
    public boolean singleSelection;

    // chip
    public boolean checkable = true;
    public float chipStrokeWidth;
    public String chipStrokeColor;
    public String chipBackgroundColor;
    public String rippleColor;
    public boolean chipIconVisible;
    public String chipIcon;
    public float chipIconSize;
    public float chipStartPadding;
    public float chipEndPadding;
    public String chipIconTint;
    public boolean checkedIconVisible;
    public String checkedIcon;
    public String checkedIconTint;
    public boolean closeIconVisible;
    public String closeIcon;
    public float closeIconSize;
    public float closeIconStartPadding;
    public float closeIconEndPadding;
    public String closeIconTint;
    /**
     * Read by both getCloseIconContentDescription and getCloseIconDescription; null until set.
     */
    public String closeIconDescription;
    public float elevation;
    public float textStartPadding;
    public float textEndPadding;
    /**
     * Null until set; getShape and getAppearance both return it.
     */
    public Component.ShapeSpec shape;

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Answers from the flag alone, so a backgroundColor set without the flag reads as no
     * background.
     */
    public boolean hasBackgroundColor() {
        return backgroundColorSet;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean hasTextColor() {
        // True only for a non-null, non-empty spec; a blank " " still counts as set.
        return !TextUtils.isEmpty(textColor);
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTextColors() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public int getSkin() {
        return skin;
    }

    /**
     * getSkin, getButtonStyle, getButtonType and getThemeType all read skin, so setting skin to 1
     * shows in all four.
     */
    public int getButtonStyle() {
        return skin;
    }

    public int getButtonType() {
        return skin;
    }

    public int getThemeType() {
        return skin;
    }

    public String getButtonTint() {
        return buttonTint;
    }

    /**
     * Alias of getButtonTint, as are getThumbColors and getTrackColors for their tints.
     */
    public String getButtonColors() {
        return buttonTint;
    }

    public String getThumbTint() {
        return thumbTint;
    }

    public String getThumbColors() {
        return thumbTint;
    }

    public String getTrackTint() {
        return trackTint;
    }

    public String getTrackColors() {
        return trackTint;
    }

    public int getCheckedColor() {
        return checkedColor;
    }

    /**
     * getThumbOnColor and getThumbOffColor read checkedColor and uncheckedColor, both -1 until
     * set.
     */
    public int getThumbOnColor() {
        return checkedColor;
    }

    public int getUncheckedColor() {
        return uncheckedColor;
    }

    public int getThumbOffColor() {
        return uncheckedColor;
    }

    public boolean isHorizontalScroll() {
        return horizontalScroll;
    }

    public float getChipSpacingHorizontal() {
        return chipSpacingHorizontal;
    }

    public float getChipSpacingVertical() {
        return chipSpacingVertical;
    }

    public boolean isSingleSelection() {
        return singleSelection;
    }

    /**
     * Returns true unless the field was set to false.
     */
    public boolean isCheckable() {
        return checkable;
    }

    public float getChipStrokeWidth() {
        return chipStrokeWidth;
    }

    public String getChipStrokeColor() {
        return chipStrokeColor;
    }

    public String getChipBackgroundColor() {
        return chipBackgroundColor;
    }

    public String getRippleColor() {
        return rippleColor;
    }

    public boolean isChipIconVisible() {
        return chipIconVisible;
    }

    /**
     * Icon fields are strings returned as stored; nothing here resolves them.
     */
    public String getChipIcon() {
        return chipIcon;
    }

    public float getChipIconSize() {
        return chipIconSize;
    }

    public float getChipStartPadding() {
        return chipStartPadding;
    }

    public float getChipEndPadding() {
        return chipEndPadding;
    }

    public String getChipIconTint() {
        return chipIconTint;
    }

    public boolean isCheckedIconVisible() {
        return checkedIconVisible;
    }

    public String getCheckedIcon() {
        return checkedIcon;
    }

    public String getCheckedIconTint() {
        return checkedIconTint;
    }

    public boolean isCloseIconVisible() {
        return closeIconVisible;
    }

    public String getCloseIcon() {
        return closeIcon;
    }

    public float getCloseIconSize() {
        return closeIconSize;
    }

    public float getCloseIconStartPadding() {
        return closeIconStartPadding;
    }

    public float getCloseIconEndPadding() {
        return closeIconEndPadding;
    }

    public String getCloseIconTint() {
        return closeIconTint;
    }

    public String getCloseIconContentDescription() {
        return closeIconDescription;
    }

    public String getCloseIconDescription() {
        return closeIconDescription;
    }

    public float getElevation() {
        return elevation;
    }

    public float getTextStartPadding() {
        return textStartPadding;
    }

    public float getTextEndPadding() {
        return textEndPadding;
    }

    public Component.ShapeSpec getShape() {
        return shape;
    }

    /**
     * Returns the same ShapeSpec object as getShape, so changes made through one show through the
     * other.
     */
    public Component.ShapeSpec getAppearance() {
        return shape;
    }
}
