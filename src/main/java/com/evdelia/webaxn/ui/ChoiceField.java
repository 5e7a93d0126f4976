/*
 * Builds one form field from a component's item list and shows it as a chip group for type 7, as a
 * vertical stack of switches for types 1, 3 and 6, or as a vertical stack of check buttons for
 * every other type. The switch, check-button and chip lists are filled in item order, so a view's
 * position in its list is also its item's position, and the listeners use that position to find
 * the item's data. Clicks and switch changes reach pageListener.onItemSelected, while check
 * changes on check buttons, select-all views and chips reach pageListener.onCheckedStateChanged.
 * Code that sets checks can silence these reports through selectionFlags for switches or through
 * the one-shot suppressListener flag for the others. The host sizes the field with measureHeight
 * or updateLayoutParams, places it with applyLayoutParams and attaches or detaches the root view
 * with addToParent and reset, and refresh and invalidateView turn every option off and back on.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.ViewCompat;

import com.evdelia.webaxn.R;
import com.evdelia.webaxn.utils.MiscUtils;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChoiceItem;
import unnamed.Component;
import unnamed.DisplayMetricsHelper;
import unnamed.LanguageData;
import unnamed.Padding;
import unnamed.WidgetStyle;

/**
 * Renders a component's options as switches, check buttons or chips, chosen by model.type, and
 * reports clicks and check changes to pageListener.
 */
public class ChoiceField extends BaseWidget
{
  /**
   * The component that drives the whole field: its items, type, style, text style and enabled
   * state. setModel swaps it without rebuilding any view.
   */
  private Component model;
  /**
   * Created only by buildChips, so it stays null unless the field is in chip mode.
   */
  private ChipGroup chipGroup;
  /**
   * Set only when the chip style asks for horizontal scrolling; it then wraps chipGroup and
   * becomes the root view returned by getView.
   */
  private HorizontalScrollView scrollView;
  /**
   * True for type 7. It chooses the root view in getView, setPadding, reset and addToParent, and
   * the chip branch in most other methods.
   */
  private boolean isChipMode;
  /**
   * Set when the style's skin is 1. It lets the style's text colour and thumb, track and button
   * tint strings override the defaults; it is only set when model.style is non-null, so later
   * reads of model.style under this flag do not hit null.
   */
  private boolean useMaterialStyle;
  /**
   * Vertical root that holds the switches or check buttons; it stays null in chip mode.
   */
  private LinearLayout optionContainer;
  /**
   * Set to true by selectAllListener and chipCheckedListener when their report is not suppressed;
   * nothing in this class clears it.
   */
  public boolean hasChanged = false;
  /**
   * The checked state carried by the same report that set hasChanged.
   */
  public boolean checkedValue = false;
  /**
   * One switch per item, in item order, filled only in switch mode. The switch listener and
   * selectByValue use a list index as the item index.
   */
  private final ArrayList<SwitchCompat> switches = new ArrayList<>();
  /**
   * One check button per item, in item order, filled only when the field is in neither switch nor
   * chip mode; it stays empty otherwise.
   */
  private ArrayList<AppCompatCheckBox> checkBoxes = new ArrayList<>();
  /**
   * One slot per switch position. A 1 means the next check change on that switch was made in code
   * and is not reported. There is one slot per item, set by the constructor.
   */
  public int[] selectionFlags;
  /**
   * One-shot mute shared by checkChangeListener, selectAllListener and chipCheckedListener: the
   * first of them to fire while it is true skips its report and sets it back to false, whichever
   * view fired.
   */
  public boolean suppressListener = false;
  private boolean visibleFlag = true;
  /**
   * Asked for its action type when an option is clicked and the component has an onAction.
   */
  private SelectionListener selectionListener;
  /**
   * One flag for the whole field, not per option, so clicks on any options alternate between
   * onAction and offAction: a click on option A runs onAction, a following click on option B runs
   * offAction.
   */
  private boolean toggledOn = false;


  /**
   * Builds every option view at once. Chip mode hands off to buildChips; the other modes make one
   * switch or check button per item, style it from the component and add it to optionContainer in
   * item order.
   */
  public ChoiceField(Context context, String componentName, Component component,
        LanguageData language, LayoutContext layoutContext, SelectionListener selectionListener)
    {
        super(context);

        this.selectionListener = selectionListener;
        this.model = component;
        // Sized once from the item count. setModel does not resize it, so it matches the items
        // seen here.
        selectionFlags = new int[model.items.size()];

        DisplayMetricsHelper.getInstance(this.context).getScreenInfo().getDensity();

        // type 7 shows the options as chips
        if (model.type == 7)
        {
            // Set before buildChips so the rest of the class takes the chip branch.
            isChipMode = true;
            buildChips();
        }
        else
        {
            // Each item's view is appended at the end of the loop body, so child order matches
            // item order.
            optionContainer = new LinearLayout(this.context);
            optionContainer.setOrientation(LinearLayout.VERTICAL);


            for (int index = 0; index < model.items.size(); index++)
            {
                final ChoiceItem datum = model.items.elementAt(index);
                String text = datum.label;
                CompoundButton widget = null;

                if (isSwitchMode())
                {
                    // Both branches make the same SwitchCompat; skin 1 only turns on
                    // useMaterialStyle, which enables the style-driven colours further down.
                    if (model.style != null && model.style.getSkin() == 1)
                    {
                        widget = new SwitchCompat(this.context);
                        useMaterialStyle = true;
                    }
                    else
                    {
                        widget = new SwitchCompat(this.context);
                    }
                    // Elevation and content description come from the component and are the same
                    // for every option.
                    if (model.elevation != null)
                      ViewCompat.setElevation(widget, model.elevation.getValue());

                    if(!TextUtils.isEmpty(model.contentDescription))
                        widget.setContentDescription(model.contentDescription);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    widget.setLayoutParams(layoutParams);


                    // Types 1 and 3 get ON/OFF text and their own knob and track drawables. Type 6
                    // keeps the stock drawables and is only tinted.
                    if (model.type == 1 || model.type == 3)
                    {
                        configureSwitch((SwitchCompat)widget);
                    }
                    else if (model.type == 6)
                    {
                        if (model.style != null)
                        {
                            // With a thumb tint string, the track tint string is read only inside
                            // this branch, so a track tint without a thumb tint is ignored here. A
                            // colour string that yields no list leaves the tint unchanged.
                            if (!TextUtils.isEmpty(model.style.getThumbTint()))
                            {
                                ColorStateList colorStateList = MiscUtils.getColorStateList(model.style.getThumbTint());
                                if (null != colorStateList)
                                {
                                    ((SwitchCompat)widget).setThumbTintList(colorStateList);
                                }

                                if (!TextUtils.isEmpty(model.style.getTrackTint()))
                                {
                                    colorStateList = MiscUtils.getColorStateList(model.style.getTrackTint());
                                    if (null != colorStateList)
                                    {
                                        ((SwitchCompat) widget).setTrackTintList(colorStateList);
                                    }
                                }
                            }
                            else
                            {
                                // Without a thumb tint string, the integer checked and unchecked
                                // colours are used; applySwitchTint does nothing unless both are
                                // set.
                                applySwitchTint((SwitchCompat) widget, model.style.getCheckedColor(),
                                    model.style.getUncheckedColor());
                            }
                        }
                    }
                    // Attached even to a disabled switch, so it reports once invalidateView enables
                    // it. A select-all switch replaces it further down.
                    widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {

                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            if (null == buttonView)
                            {
                                return;
                            }

                            // Starts at -1 and increments before the comparison, so index equals
                            // the switch's position in switches, which is also its item's
                            // position. View equality here is identity.
                            int index = -1;
                            for (SwitchCompat iter : switches)
                            {
                                index++;
                                if (iter.equals(buttonView))
                                {
                                    final String data = model.items.elementAt(index).data;
                                    // a flag of 1 marks a change made in code, which is not reported
                                    if (selectionFlags[index] == 1)
                                    {
                                        // Cleared before returning so that only one change made in
                                        // code is swallowed; the next change on this switch is
                                        // reported again.
                                        selectionFlags[index] = 0;
                                        return;
                                    }

                                    // Reports the matched item's data string; nothing is reported
                                    // if the view is not in switches.
                                    pageListener.onItemSelected(ChoiceField.this, data, model);
                                    break;
                                }
                            }
                        }
                    });
                    // The switch is disabled only after its listener is attached, so
                    // invalidateView can enable it with reporting already in place.
                    if (!model.enabled)
                    {
                        widget.setEnabled(false);
                    }

                    // A blank label leaves the switch with no text and skips every text style
                    // below.
                    if (!TextUtils.isEmpty(text))
                    {
                        widget.setText(text);
                        // Falls back to black when the text style carries no colour; fixAlpha
                        // adjusts the stored colour before use.
                        widget.setTextColor(model.textStyle.hasColor()
                            ? fixAlpha(model.textStyle.getColor()) : Color.BLACK);

                        if (model.textStyle.hasStyle())
                        {
                            widget.setTypeface(getTypefaceStyle(model.textStyle.getStyle()));
                        }

                        // For skin 1, a state colour list from the style replaces the plain text
                        // colour set above.
                        if (useMaterialStyle && !TextUtils.isEmpty(model.style.getTextColor()))
                        {
                            final ColorStateList colors = MiscUtils.getColorStateList(model.style.getTextColor());

                            if (colors != null)
                            {
                                widget.setTextColor(colors);
                            }
                        }
                    }

                    // The select-all switch keeps its place in switches but swaps the item
                    // listener for selectAllListener. A CompoundButton holds one check listener,
                    // so this switch no longer reports onItemSelected; it sets hasChanged and
                    // checkedValue and reports onCheckedStateChanged instead.
                    if (datum.value != null && datum.value.equals("SELECTALL"))
                    {
                        widget.setTag(datum.value);
                        widget.setOnCheckedChangeListener(selectAllListener);
                    }

                    // Runs after the type-specific tinting, so skin-1 thumb and track tint strings
                    // win over type 6 tints and also tint the custom drawables of types 1 and 3.
                    if (useMaterialStyle)
                    {
                        if (!TextUtils.isEmpty(model.style.getThumbTint()))
                        {
                            final ColorStateList colors = MiscUtils.getColorStateList(model.style.getThumbTint());

                            if (colors != null)
                            {
                                ((SwitchCompat)widget).setThumbTintList(colors);
                            }
                        }

                        if (!TextUtils.isEmpty(model.style.getTrackTint()))
                        {
                            final ColorStateList colors = MiscUtils.getColorStateList(model.style.getTrackTint());

                            if (colors != null)
                            {
                                ((SwitchCompat)widget).setTrackTintList(colors);
                            }
                        }
                    }
                    // Added for every item, select-all included, which keeps switch positions
                    // equal to item positions.
                    switches.add((SwitchCompat)widget);
                }
                else
                {
                    // As for switches, skin 1 only turns on useMaterialStyle; the check button
                    // itself is the same.
                    if (model.style != null && model.style.getSkin() == 1)
                    {
                        widget = new AppCompatCheckBox(this.context);
                        useMaterialStyle = true;
                    }
                    else
                    {
                        widget = new AppCompatCheckBox(this.context);
                    }
                    if (model.elevation != null)
                        ViewCompat.setElevation(widget, model.elevation.getValue());

                    if (!TextUtils.isEmpty(model.contentDescription))
                        widget.setContentDescription(model.contentDescription);

                    // default button drawable, replaced for types 2, 4 and 5
                    widget.setButtonDrawable(R.drawable.checkbox_template);

                    if (model.type == 2)
                    {
                        widget.setButtonDrawable(R.drawable.rb_template_for_cutsom);

                    }
                    else if (model.type == 4)
                    {
                        widget.setButtonDrawable(R.drawable.checkbox_template_blue);

                    }
                    else if (model.type == 5)
                    {
                        widget.setButtonDrawable(R.drawable.rb_template_for_cutsom_full_width);
                    }

                    if (!TextUtils.isEmpty(text))
                    {
                        widget.setText(text.trim());
                        // Adds 5 dp of left padding rounded to the nearest pixel between the box
                        // and its text: at density 2 it adds (int)(10 + 0.5) = 10 px, at density
                        // 1.5 it adds (int)(7.5 + 0.5) = 8 px.
                        widget.setPadding(widget.getPaddingLeft() + (int) ((model.density * 5) + 0.5f),
                            widget.getPaddingTop(), widget.getPaddingRight(), widget.getPaddingBottom());
                        // Unlike the switch branch, the text colour is taken from the text style
                        // without checking hasColor first.
                        widget.setTextColor(fixAlpha(model.textStyle.getColor()));
                        widget.setTextSize(model.textStyle.getSize());
                        widget.setTypeface(model.textStyle.getTypeface(), normalizeStyle(model.textStyle.getStyle()));
                        widget.setLetterSpacing(model.textStyle.getLetterSpacing());

                        if (useMaterialStyle && !TextUtils.isEmpty(model.style.getTextColor()))
                        {
                            final ColorStateList colors = MiscUtils.getColorStateList(model.style.getTextColor());

                            if (colors != null)
                            {
                                widget.setTextColor(colors);
                            }
                        }
                    }

                    // Skin 1 can tint the box itself from a colour string; a string that yields no
                    // list leaves the drawable's colours.
                    if (useMaterialStyle && !TextUtils.isEmpty(model.style.getButtonTint()))
                    {
                        final ColorStateList colors = MiscUtils.getColorStateList(model.style.getButtonTint());

                        if (colors != null)
                        {
                            widget.setButtonTintList(colors);
                        }
                    }

                    // Disabled buttons get their listeners too, so they report once invalidateView
                    // enables them.
                    boolean setListener = true;
                    // A CompoundButton holds one check listener, so the select-all button must not
                    // get checkChangeListener afterwards or selectAllListener would be replaced.
                    if (datum.value != null && datum.value.equals("SELECTALL"))
                    {
                        setListener = false;
                        widget.setTag(datum.value);
                        widget.setOnCheckedChangeListener(selectAllListener);
                    }

                    widget.setFocusable(true);
                    // Every check button, select-all included, reports clicks through
                    // itemClickListener, separately from its check changes.
                    widget.setOnClickListener(itemClickListener);

                    if (setListener)
                        widget.setOnCheckedChangeListener(checkChangeListener);

                    if (!model.enabled)
                    {
                        widget.setEnabled(false);
                    }
                    // Added for every item, keeping check-button positions equal to item
                    // positions.
                    checkBoxes.add((AppCompatCheckBox)widget);
                }


                optionContainer.addView(widget);
            }

            // Marks the field for the disabled tint; applyBackground and refresh apply it and
            // invalidateView clears it.
            if (!model.enabled)
            {
                this.model.showDisabled = true;
            }
        }
    }

    /**
     * Estimates how many rows chips need when their single-line width is more than the available
     * width. Whole widths give the base count, a remainder adds one row, and a remainder of at
     * least three quarters of the width with an odd chip count adds two. Example: 500 over 200
     * gives 2 rows with 100 left, and 100 is under 150, so 3 rows; 380 over 200 gives 1 row with
     * 180 left, so 3 rows with an odd chip count or 2 with an even one. An exact multiple adds
     * nothing, and a width below pWidth returns 0. Callers pass a positive pWidth.
     */
    private int computeRows(int width, int pWidth)
    {
        int rows = width / pWidth;
        int leftWidth = width % pWidth;

        if (rows > 0 && leftWidth > 0)
        {
            if (leftWidth >= (0.75f * pWidth) && (chipGroup.getChildCount() % 2) != 0 )
            {
                rows += 2;
            }
            else
            {
                rows += 1;
            }
        }

        return rows;
    }

    /**
     * Builds chipGroup, wraps it in scrollView if the style asks for horizontal scrolling, sets
     * spacing and selection mode, then inflates one chip per item in item order with that item's
     * style. Chip positions in the group therefore match item positions, which itemClickListener,
     * checkItem, checkByName and toggleItem rely on.
     */
    private void buildChips()
    {
        chipGroup = new ChipGroup(context);

        // Density-scaled floors: a style size or padding is applied only when it is larger than
        // these. At density 2 the icon floor is 48 px, so a style icon size of 40 leaves the
        // default.
        final float defaultIconSize = 24 * model.density;
        final float defaultCloseIconSize = 18 * model.density;
        final float padding = 2 * model.density;
        final float minTextPadding = 8 * model.density;
        final float minEndPadding = 6 * model.density;


        // Disables the group and marks the field for the disabled tint; each chip is also disabled
        // below.
        if (!model.enabled)
        {
            chipGroup.setEnabled(false);
            this.model.showDisabled = true;
        }

        if (model.style != null)
        {

            // Horizontal scrolling keeps every chip on one line inside the scroll view, and
            // scrollView then takes the group's place as the root view.
            if (model.style.isHorizontalScroll())
            {
                scrollView = new HorizontalScrollView(context);
                ChipGroup.LayoutParams layoutParams =
                    new ChipGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                scrollView.addView(chipGroup, layoutParams);
                chipGroup.setSingleLine(true);
            }

            // Zero or negative spacing leaves the group's default spacing.
            if(model.style.getChipSpacingHorizontal() > 0)
                chipGroup.setChipSpacingHorizontal((int)model.style.getChipSpacingHorizontal());

            if(model.style.getChipSpacingVertical() > 0)
                chipGroup.setChipSpacingVertical((int)model.style.getChipSpacingVertical());


            // Multiple selection unless the component style asks for single selection; with no
            // component style the group keeps the value it has after construction.
            chipGroup.setSingleSelection(false);

            if (model.style.isSingleSelection()) {
                chipGroup.setSingleSelection(true);
            }
        }

        for(int i=0; i < model.items.size(); i++)
        {
            // an item without a style gets a chip with the default style, so chip positions match
            // item positions
            final WidgetStyle chip2Style = model.items.get(i).style != null ? model.items.get(i).style : new WidgetStyle();

            // Inflated without a parent; the group's layout params are given when it is added.
            Chip chip = (Chip) LayoutInflater.from(context).inflate(R.layout.chip_filter, null, false);

            if(chip2Style != null)
            {
                // The chip style's checkable flag decides whether tapping toggles the chip.
                chip.setCheckable(chip2Style.isCheckable());

                if(chip2Style.getChipStrokeWidth() > 0)
                    chip.setChipStrokeWidth(chip2Style.getChipStrokeWidth());

                if(!TextUtils.isEmpty(chip2Style.getChipStrokeColor()))
                    chip.setChipStrokeColor(MiscUtils.toColorStateList(chip2Style.getChipStrokeColor()));

                if(!TextUtils.isEmpty(chip2Style.getChipBackgroundColor()))
                    chip.setChipBackgroundColor(MiscUtils.toColorStateList(chip2Style.getChipBackgroundColor()));

                if(!TextUtils.isEmpty(chip2Style.getRippleColor()))
                    chip.setRippleColor(MiscUtils.toColorStateList(chip2Style.getRippleColor()));

                // Icon image, size, padding and tint are read only when the chip icon is made
                // visible. A drawable name that resolves to no id (0 or less) keeps the layout's
                // icon.
                if(chip2Style.isChipIconVisible())
                {
                    chip.setChipIconVisible(chip2Style.isChipIconVisible());

                    if(!TextUtils.isEmpty(chip2Style.getChipIcon())) {
                        int res = MiscUtils.getDrawableId(context, chip2Style.getChipIcon());
                        if(res > 0)
                            chip.setChipIconResource(res);
                    }

                    if(chip2Style.getChipIconSize() > defaultIconSize)
                        chip.setChipIconSize(chip2Style.getChipIconSize());

                    if(chip2Style.getChipStartPadding() > 0)
                        chip.setChipStartPadding(chip2Style.getChipStartPadding());

                    if(chip2Style.getChipEndPadding() > 0)
                        chip.setChipEndPadding(chip2Style.getChipEndPadding());

                    if(!TextUtils.isEmpty(chip2Style.getChipIconTint()))
                        chip.setChipIconTint(MiscUtils.toColorStateList(chip2Style.getChipIconTint()));
                }

                // The checked icon and its tint are applied only when that icon is made visible.
                if(chip2Style.isCheckedIconVisible())
                {
                    chip.setCheckedIconVisible(chip2Style.isCheckedIconVisible());

                    if(!TextUtils.isEmpty(chip2Style.getCheckedIcon()))
                    {
                        int res = MiscUtils.getDrawableId(context, chip2Style.getCheckedIcon());
                        if(res > 0)
                            chip.setCheckedIconResource(res);
                    }

                    if (!TextUtils.isEmpty(chip2Style.getCheckedIconTint()))
                    {
                        chip.setCheckedIconTint(MiscUtils.toColorStateList(chip2Style.getCheckedIconTint()));
                    }
                }

                // Close icon settings follow the same rule; its start and end padding must exceed
                // 2 dp to be applied.
                if(chip2Style.isCloseIconVisible())
                {
                    chip.setCloseIconVisible(chip2Style.isCloseIconVisible());

                    if(!TextUtils.isEmpty(chip2Style.getCloseIcon()))
                    {
                        int res = MiscUtils.getDrawableId(context, chip2Style.getCloseIcon());
                        if(res > 0)
                            chip.setCloseIconResource(res);
                    }

                    if(chip2Style.getCloseIconSize() > defaultCloseIconSize)
                        chip.setCloseIconSize(chip2Style.getCloseIconSize());

                    if(chip2Style.getCloseIconStartPadding() > padding)
                        chip.setCloseIconStartPadding(chip2Style.getCloseIconStartPadding());

                    if(chip2Style.getCloseIconEndPadding() > padding)
                        chip.setCloseIconEndPadding(chip2Style.getCloseIconEndPadding());

                    if(!TextUtils.isEmpty(chip2Style.getCloseIconTint()))
                        chip.setCloseIconTint(MiscUtils.toColorStateList(chip2Style.getCloseIconTint()));

                    chip.setCloseIconContentDescription(chip2Style.getCloseIconContentDescription());
                }

                // The label is set from the item, and getCheckedValues later matches chips back to
                // items by this text.
                chip.setText(model.items.elementAt(i).label);

                if (chip2Style.getElevation() > 0)
                    ViewCompat.setElevation(chip, chip2Style.getElevation());

                if(!TextUtils.isEmpty(chip2Style.getTextColor()))
                {
                    // The text colour is changed only when the string yields a colour list.
                    if(MiscUtils.toColorStateList(chip2Style.getTextColor()) != null)
                        chip.setTextColor(MiscUtils.toColorStateList(chip2Style.getTextColor()));
                }

                // Text padding is applied only above 8 dp at the start and 6 dp at the end.
                if(chip2Style.getTextStartPadding() > minTextPadding)
                    chip.setTextStartPadding(chip2Style.getTextStartPadding());

                if(chip2Style.getTextEndPadding() > minEndPadding)
                    chip.setTextEndPadding(chip2Style.getTextEndPadding());

                if(chip2Style.getElevation() > 0)
                    chip.setElevation(chip2Style.getElevation());

                if(chip2Style.getShape() != null)
                {
                    MiscUtils.applyShape(chip,chip2Style.getShape());
                }

                // Text size, typeface and letter spacing come from the component's text style, not
                // from the chip's own style, so all chips share them.
                if(model.textStyle != null)
                {
                    chip.setTextSize(model.textStyle.getSize());
                    chip.setTypeface(model.textStyle.getTypeface(), normalizeStyle(model.textStyle.getStyle()));
                    chip.setLetterSpacing(model.textStyle.getLetterSpacing());
                }

                // Disabled chips get their listeners too, so they report once invalidateView
                // enables them. The chip group reports check changes only in single selection, so
                // each chip reports its own.
                if (!model.enabled)
                {
                    chip.setEnabled(false);
                }
                chip.setOnClickListener(itemClickListener);
                // Forwards each chip's own check change to chipCheckedListener, together with the
                // group and the chip's id so that the listener can look the chip up in the group.
                chip.setOnCheckedChangeListener((button, checked) -> chipCheckedListener.onCheckedChanged(chipGroup, button.getId()));

                ChipGroup.LayoutParams layoutParams =
                    new ChipGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                chipGroup.addView(chip, layoutParams);
            }
        }

    }

    /**
     * Tints a type 6 switch from two ARGB integers, -1 meaning unset; nothing changes unless both
     * are set. The thumb gets the full colours and the track gets the same RGB at alpha 77 of 255,
     * about 30 percent: checked 0xFF2196F3 gives a checked track of 0x4D2196F3.
     */
    private void applySwitchTint(SwitchCompat widget, int checked, int unchecked)
    {
        if (checked != -1 && unchecked != -1)
        {
            final ColorStateList thumbList = MiscUtils.createStateColorList(android.R.attr.state_checked,
                checked, -1, unchecked);

            final ColorStateList trackList = MiscUtils.createStateColorList(android.R.attr.state_checked,
                Color.argb(77, Color.red(checked), Color.green(checked), Color.blue(checked)),
                -1,
                Color.argb(77, Color.red(unchecked), Color.green(unchecked), Color.blue(unchecked)));
            widget.setThumbTintList(thumbList);
            widget.setTrackTintList(trackList);
        }
    }

    /**
     * Gives type 1 and 3 switches ON/OFF text drawn in bold with style_switch, a knob that changes
     * with state and a track for that type.
     */
    private void configureSwitch(SwitchCompat widget)
    {
        widget.setTextOff("OFF");
        widget.setTextOn("ON");
        widget.setShowText(true);
        widget.setSwitchTextAppearance(this.context, R.style.style_switch);
        widget.setSwitchTypeface(null, Typeface.BOLD);
        // Large screens get 10 dp of padding around the thumb text, other screens 1 dp; the result
        // is truncated, so 1 dp at density 1.5 becomes 1 px.
        if (DisplayMetricsHelper.getInstance(context).getScreenInfo().isLargeScreen())
        {
            widget.setThumbTextPadding((int) (model.density * 10.0F));
        }
        else
        {
            widget.setThumbTextPadding((int) (model.density * 1.0F));
        }

        // createStateDrawable provides a default knob only for types 1 and 3, the only types that
        // reach here.
        widget.setThumbDrawable(createStateDrawable(model.type));
        if (model.type == 1)
        {
            widget.setTrackResource(R.drawable.switch_track_type1);
        }
        else if (model.type == 3)
        {
            widget.setTrackResource(R.drawable.switch_track_type3);
        }
    }

    /**
     * Pads the current root view: optionContainer, or in chip mode the scroll view if there is
     * one, otherwise the chip group.
     */
    @Override
    public void setPadding(Padding padding)
    {
        View view;
        if(!isChipMode)
            view = optionContainer;
        else {
            view = scrollView != null ? scrollView : chipGroup;
        }

        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /**
     * Returns the live list, so changes made by a caller reach this field.
     */
    public ArrayList<AppCompatCheckBox> getCheckBoxes()
    {
        return checkBoxes;
    }

    /**
     * Reads the child count of the chip group that buildChips creates.
     */
    public int getChipCount(){
        return chipGroup.getChildCount();
    }

    /**
     * A StateListDrawable uses the first entry whose states match, so pressed, checked and
     * selected show knob_on, and the empty state set, added last, is the default knob for types 1
     * and 3. Other types get no default entry. If a resource lookup throws, the drawable built up
     * to that point is returned.
     */
    public StateListDrawable createStateDrawable(int switchType)
    {
        StateListDrawable stateListDrawable = null;

        try
        {
            // Initialize a new state drawable
            stateListDrawable = new StateListDrawable();

            // Define the drawable to apply when the widget is press state
            stateListDrawable.addState(
                new int[]{android.R.attr.state_pressed},
                context.getResources().getDrawable(R.drawable.knob_on)
            );

            // If the widget checked state, apply the specific drawable
            stateListDrawable.addState(
                new int[]{android.R.attr.state_checked},
                context.getResources().getDrawable(R.drawable.knob_on)
            );

            // Define the drawable to apply when the widget is select state
            stateListDrawable.addState(
                new int[]{android.R.attr.state_selected},
                context.getResources().getDrawable(R.drawable.knob_on)
            );

            if (switchType == 1)
            {
                stateListDrawable.addState(
                    new int[]{},
                    context.getResources().getDrawable(R.drawable.knob_type1)
                );
            }
            else if (switchType == 3)
            {
                stateListDrawable.addState(
                    new int[]{},
                    context.getResources().getDrawable(R.drawable.knob_type3)
                );
            }
        }
        catch (Exception e)
        {
            //ignored
        }

        // Return the new state list drawable
        return stateListDrawable;
    }

    public ArrayList<SwitchCompat> getSwitches()
    {
        return switches;
    }

    /**
     * Joins the values of the checked chips with ";", in the order the group reports them, and
     * returns an empty string when none is checked. For each chip it takes the first item whose
     * label equals the chip's text, so items sharing a label all map to the first one. With
     * submitIndex, the item's position is used; otherwise its value, or its label when the value
     * is empty. Example: checked items 0 and 2 with values "a" and "" and labels "A" and "C" give
     * "a;C", or "0;2" with submitIndex.
     */
    public String getCheckedValues()
    {
        StringBuilder builder = new StringBuilder();

        final List<Integer> checkedChipIds = chipGroup.getCheckedChipIds();

        if(checkedChipIds != null && checkedChipIds.size() > 0)
        {
            for(int chipId : checkedChipIds)
            {
                TextView chip = chipGroup.findViewById(chipId);
                if(builder.length() > 0)
                    builder.append(";");

                for(int k = 0; k < model.items.size(); k++)
                {
                    final ChoiceItem item = model.items.get(k);
                    if( chip.getText().toString().equals(item.label))
                    {
                        if(model.submitIndex) {
                            builder.append(k);
                        }else
                            builder.append(!TextUtils.isEmpty(item.value) ? item.value : item.label);
                        break;
                    }

                }
            }
        }

        return builder.toString();
    }

    /**
     * Puts the error icon on the first check button only, as a right drawable and as its error
     * mark; with no check buttons, as in switch and chip modes, nothing changes.
     */
    public void showError()
    {
        final Drawable errorIcon =
            context.getResources().getDrawable(R.drawable.ic_error_outline_black_24dp);

        if (null != checkBoxes && checkBoxes.size() > 0)
        {
            AppCompatCheckBox widget = checkBoxes.get(0);
            widget.setCompoundDrawablesWithIntrinsicBounds(null, null,
                errorIcon, null);
            widget.setError(null, errorIcon);
        }
    }

    /**
     * Returns whether the field is in chip mode; it does not read the chip group's selection
     * setting.
     */
    public boolean isSingleSelection()
    {
        return isChipMode;
    }

    // types 1, 3 and 6 show the options as switches
    public boolean isSwitchMode()
    {
        return model.type == 1
            || model.type == 3
            || model.type == 6;
    }

    /**
     * Applies the component's style attributes to the current root view; without them nothing is
     * done.
     */
    public void applyStyleAttributes()
    {
        if (null != model.styleAttributes)
        {
            applyStyle(model.styleAttributes, getView());
        }
    }

    /**
     * Unchecks every option of the current mode. Unchecking check buttons and chips still reaches
     * their listeners and is reported unless suppressListener is set.
     */
    public void clearChecks()
    {
        if (isSwitchMode())
        {
            if (switches != null)
            {
                for (int index = 0; index < switches.size(); index++)
                {
                    SwitchCompat widget = switches.get(index);
                    if (widget.isChecked())
                    {
                        // Flagged only when the switch is checked, since setChecked(false) on an
                        // unchecked switch fires no change and would leave a flag that swallows
                        // the next real change.
                        selectionFlags[index] = 1;
                        widget.setChecked(false);
                    }
                }
            }
        }
        else if (isChipMode)
        {
            if (chipGroup != null)
            {
                for (int index = 0; index < chipGroup.getChildCount(); index++)
                {
                    ((Chip)chipGroup.getChildAt(index)).setChecked(false);
                }
            }
        }
        else
        {
            if (null != checkBoxes)
            {
                for (int index = 0; index < checkBoxes.size(); index++)
                {
                    AppCompatCheckBox widget = checkBoxes.get(index);
                    widget.setChecked(false);
                }
            }
        }
    }

    /**
     * Builds a background from the given component and sets it on the root view, then keeps the
     * view's background tint list in tintList so invalidateView can restore it after the disabled
     * tint.
     */
    public void applyBackground(Component childData)
    {
        Drawable background = buildBackground(childData, 0, 0, false);

        if (background != null)
        {
            this.getView().setBackground(background);
            this.tintList = this.getView().getBackgroundTintList();
        }

        if (childData.showDisabled)
        {
            // Applies the disabled tint when the component asks for the disabled look.
            BaseWidget.applyTint(getView(), model, null, true);
        }
    }

    /**
     * Detaches whichever root view addToParent attached, chosen the same way as in getView.
     */
    @Override
    public void reset()
    {
        if(isChipMode)
            container.removeView(scrollView != null ? scrollView : chipGroup);
        else
            container.removeView(optionContainer);
    }

    /**
     * Checks the first matching option and returns whether one was checked. optValue "1" matches
     * item values, "2" matches item labels, and any other non-null optValue treats value as a
     * position. Switches and check buttons are handled; in chip mode the check-button list is
     * empty, so nothing is checked. No selection flag is set, so a switch checked here is reported
     * through onItemSelected.
     */
    public boolean selectByValue(String value, String optValue)
    {
        boolean selected = false;

        // A null optValue selects nothing.
        if(optValue == null) return false;

        if(optValue.equals("1"))
        {
            for(int k = 0 ; k < model.items.size(); k++)
            {
                if(TextUtils.equals(model.items.elementAt(k).value, value))
                {
                    if(isSwitchMode())
                    {
                        if(k < switches.size())
                        {
                            switches.get(k).setChecked(true);
                            selected = true;
                            break;
                        }
                    }else
                    {
                        if(k < checkBoxes.size())
                        {
                            checkBoxes.get(k).setChecked(true);
                            selected = true;
                            break;
                        }
                    }

                }
            }
        }else if(optValue.equals("2"))
        {
            for(int k = 0 ; k < model.items.size(); k++)
            {
                if(TextUtils.equals(model.items.elementAt(k).label, value))
                {
                    if(isSwitchMode())
                    {
                        if(k < switches.size())
                        {
                            switches.get(k).setChecked(true);
                            selected = true;
                            break;
                        }
                    }else
                    {
                        if(k < checkBoxes.size())
                        {
                            checkBoxes.get(k).setChecked(true);
                            selected = true;
                            break;
                        }
                    }

                }
            }

        }else
        {
            // A value that is not a number, or a negative position that the size check lets
            // through, throws here; the exception is printed and false is returned.
            try {

                int index = Integer.parseInt(value);

                if (isSwitchMode()) {
                    if (index < switches.size()) {
                        switches.get(index).setChecked(true);
                        selected = true;
                    }
                } else {
                    if (index < checkBoxes.size()) {
                        checkBoxes.get(index).setChecked(true);
                        selected = true;
                    }
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return selected;
    }

    /**
     * Disables every option of the current mode and records the component as disabled; the
     * disabled tint follows only when showDisabled is already set.
     */
    @Override
    public void refresh()
    {
        model.enabled = false;

        if (isSwitchMode())
        {
            if (switches != null)
            {
                for (int k =0; k < switches.size(); k++)
                {
                    SwitchCompat widget = switches.get(k);
                    widget.setEnabled(false);
                }
            }
        }
        else if(isChipMode)
        {
            if (chipGroup != null)
            {
                for (int k = 0; k < chipGroup.getChildCount(); k++)
                {
                    chipGroup.getChildAt(k).setEnabled(false);
                }
            }
        }
        else
        {
            if (null != checkBoxes)
            {
                for (int index = 0; index < checkBoxes.size(); index++)
                {
                    AppCompatCheckBox widget = checkBoxes.get(index);
                    widget.setEnabled(false);
                }
            }
        }

        if (model.showDisabled)
        {
            applyTint(getView(), model, null, true);
        }
    }

    /**
     * Handles clicks on check buttons and chips: it finds the clicked view's position in its list
     * to get the item's data, runs the on or off action if the component has one, shows the text
     * source as a toast, then reports the item. Switches get no click listener, so they never
     * reach it.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String data = null;

            if(isChipMode)
            {

                // The chip's position in the group is its item's position; a view not found leaves
                // data null, and null is still reported.
                for (int k =0 ; k < chipGroup.getChildCount(); k++)
                {
                    View child = chipGroup.getChildAt(k);

                    if (child.equals(v))
                    {
                        data = model.items.elementAt(k).data;
                        break;
                    }
                }
            }
            else
            {

                // Starts at -1 and increments before the comparison, so the index equals the check
                // button's position and thus its item's position.
                int checkBoxIndex = -1;

                for (AppCompatCheckBox widget : checkBoxes)
                {
                    checkBoxIndex++;

                    if (widget.equals(v))
                    {
                        data = model.items.elementAt(checkBoxIndex).data;
                        break;
                    }
                }
            }


            // With an onAction, a click alternates between turning on and off: a "VALIDATE" action
            // type calls validate(true) then validate(false), any other type runs onAction then
            // offAction.
            if(!TextUtils.isEmpty(model.onAction))
            {
                if(!toggledOn)
                {
                    // selectionListener must not be null when onAction is set.
                    if (selectionListener.getActionType().equals("VALIDATE"))
                    {
                        pageListener.validate(true, model);
                    }
                    else
                    {
                        pageListener.performAction(model.onAction, model);
                    }

                    toggledOn = true;
                }else
                {
                    if (selectionListener.getActionType().equals("VALIDATE"))
                    {
                        pageListener.validate(false, model);
                    }
                    else
                    {
                        pageListener.performAction(model.offAction, model);
                    }

                    toggledOn = false;
                }
            }

            if (!TextUtils.isEmpty(model.textSource))
            {
                showToast(model.textSource);
            }
            // Reported after the action and the toast, on every click, with or without an
            // onAction.
            pageListener.onItemSelected(ChoiceField.this, data, model);
        }
    };

    /**
     * Check listener for ordinary check buttons: checking a button clears its error mark, then the
     * change is reported unless suppressListener mutes it.
     */
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener()
    {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (null == buttonView)
            {
                return;
            }

            if (isChecked)
            {
                // Only a check clears the error; unchecking leaves any error mark in place.
                buttonView.setError(null);
            }

            if(!suppressListener)
            {
                pageListener.onCheckedStateChanged(ChoiceField.this);
            }else
            {
                suppressListener = false;
            }
        }
    };

    /**
     * Check listener for select-all switches and check buttons. Besides reporting the change, it
     * records it in hasChanged and checkedValue for the host to read. Unlike checkChangeListener
     * it does not test buttonView for null.
     */
    private final CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener()
    {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                buttonView.setError(null);
            }

            if(!suppressListener)
            {
                hasChanged = true;
                checkedValue = isChecked;

                pageListener.onCheckedStateChanged(ChoiceField.this);
            }else
            {
                suppressListener = false;
            }
        }
    };

    private final ChipGroup.OnCheckedChangeListener chipCheckListener = new ChipGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(ChipGroup chipGroup, int checkedId)
        {
            final Chip chip = chipGroup.findViewById(checkedId);

            if(chip != null)
            {
                if(chip.isChecked()) {
                    chip.setError(null);
                }

                if(!suppressListener)
                {
                    pageListener.onCheckedStateChanged(ChoiceField.this);
                }else
                {
                    suppressListener = false;
                }
            }
        }
    };

    /**
     * Receives each chip's check change through the lambda set in buildChips. It finds the chip by
     * id in the group, clears its error mark when checked, and records and reports the change
     * unless muted; if no chip has that id, nothing happens and suppressListener stays set.
     */
    private final ChipGroup.OnCheckedChangeListener chipCheckedListener = new ChipGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(ChipGroup chipGroup, int checkedId)
        {
            final Chip chip = chipGroup.findViewById(checkedId);
            if(chip != null)
            {
                boolean checked = chip.isChecked();
                if(checked) {
                    chip.setError(null);
                }

                if(!suppressListener)
                {
                    hasChanged = true;
                    checkedValue = checked;

                    pageListener.onCheckedStateChanged(ChoiceField.this);
                }else
                {
                    suppressListener = false;
                }
            }
        }
    };

    /**
     * Checks the option at the given position in the current mode and returns whether it did so. A
     * switch that is already checked is left alone and gives false; otherwise its flag is set
     * first so the change is not reported. Chips and check buttons give true even when already
     * checked, and their change is reported unless suppressListener is set. A position past the
     * end gives false.
     */
    public boolean checkItem(int selection)
    {
        if(isSwitchMode())
        {
            if(switches != null && selection < switches.size())
            {
                final SwitchCompat choice = switches.get(selection);

                if(!choice.isChecked())
                {
                    selectionFlags[selection] = 1;
                    choice.setChecked(true);
                    return true;
                }
            }
        }
        else if(isChipMode)
        {
            if(chipGroup != null && selection < chipGroup.getChildCount() && chipGroup.getChildAt(selection) != null)
            {
                ((Chip)chipGroup.getChildAt(selection)).setChecked(true);
                return true;
            }
        }
        else
        {
            if(checkBoxes != null && selection < checkBoxes.size() && checkBoxes.get(selection) != null)
            {
                checkBoxes.get(selection).setChecked(true);
                return true;
            }

        }

        return false;
    }

    /**
     * Checks the first chip whose item has the given value or label; a blank name does nothing. It
     * uses chipGroup directly, so it expects chip mode.
     */
    public void checkByName(String name)
    {
        if(!TextUtils.isEmpty(name))
        {
            for(int k = 0 ; k < model.items.size(); k++)
            {
                ChoiceItem item = model.items.elementAt(k);
                if(name.equals(item.value) ||
                    name.equals(item.label))
                {
                    if(k < chipGroup.getChildCount())
                    {
                        ((Chip) chipGroup.getChildAt(k)).setChecked(true);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Sizes the root view from the given layout params and stores the result in the width and
     * height fields for getWidth and getHeight, then returns the height. Unless widthMode is set
     * to something other than "equal", the width becomes WRAP_CONTENT, and so does the height when
     * heightMode is null or "equal". Example: chips measuring 500 by 40 with a given width of 200,
     * a given height of 0 and widthMode "equal" give width 200 and rows computeRows(500, 200) = 3,
     * so height 3 × 40 = 120.
     */
    public int measureHeight(AbsoluteLayout.LayoutParams layoutParams)
    {
        width = layoutParams.width;
        height = layoutParams.height;

        int rows = 0;

        boolean horizontalWrapContent;

        // Any non-null widthMode other than "equal" keeps the given width and height.
        if (model.widthMode != null && !model.widthMode.equalsIgnoreCase("equal"))
        {
            horizontalWrapContent = true;
        }
        else
        {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (model.heightMode == null || model.heightMode.equalsIgnoreCase("equal"))
            {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            horizontalWrapContent = false;
        }

        final AbsoluteLayout.LayoutParams newLParams = new AbsoluteLayout.LayoutParams(
            width, height, layoutParams.x, layoutParams.y);
        // An UNSPECIFIED spec lets the view measure its full natural size, such as all chips on
        // one line, which the row estimate then divides.
        final int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        if(isChipMode)
        {
            if (scrollView == null)
            {
                chipGroup.setLayoutParams(newLParams);
                chipGroup.measure(measureSpec, measureSpec);
                // With a positive given width, the measured width is capped to it in "equal" mode,
                // and chips that would overflow are given extra rows. In the other width mode the
                // given width is kept and only the row count is estimated.
                if (layoutParams.width > 0)
                {
                    if (!horizontalWrapContent)
                    {
                        width = chipGroup.getMeasuredWidth();
                        if (width > layoutParams.width)
                        {
                            rows = computeRows(width, layoutParams.width);
                            width = layoutParams.width;
                        }
                    }
                    else
                    {
                        rows = computeRows(chipGroup.getMeasuredWidth(), layoutParams.width);
                    }
                }

                // A positive given height is kept; otherwise the measured height is used,
                // multiplied by the row count for chips. If heightMode made the height
                // WRAP_CONTENT and the given height is positive, that constant is what gets
                // returned.
                if (layoutParams.height <= 0)
                {
                    height = chipGroup.getMeasuredHeight();
                    if (rows > 0)
                    {
                        height = rows * height;
                    }
                }
            }
            else
            {
                scrollView.setLayoutParams(newLParams);
                scrollView.measure(measureSpec, measureSpec);

                if (layoutParams.width > 0)
                {
                    if (!horizontalWrapContent)
                    {
                        width = scrollView.getMeasuredWidth();
                        if (width > layoutParams.width)
                        {
                            width = layoutParams.width;
                        }
                    }
                }

                if (layoutParams.height <= 0)
                {
                    height = scrollView.getMeasuredHeight();
                }
            }

        }
        else
        {
            optionContainer.setLayoutParams(newLParams);
            optionContainer.measure(measureSpec, measureSpec);

            if (layoutParams.width > 0)
            {
                if (!horizontalWrapContent)
                {
                    width = optionContainer.getMeasuredWidth();
                    if (width > layoutParams.width)
                    {
                        width = layoutParams.width;
                    }
                }
            }

            if (layoutParams.height <= 0)
            {
                height = optionContainer.getMeasuredHeight();
            }
        }

        return height;
    }


    /**
     * Enables every option of the current mode and records the component as enabled. Listeners
     * were attached while the views were disabled, so reporting works at once.
     */
    @Override
    public void invalidateView()
    {
        model.enabled = true;

        if (isSwitchMode())
        {
            if (switches != null)
            {
                for (int k =0; k < switches.size(); k++)
                {
                    SwitchCompat widget = switches.get(k);
                    widget.setEnabled(true);
                }
            }
        }
        else if (isChipMode)
        {
            if (chipGroup != null)
            {
                for (int k =0 ; k < chipGroup.getChildCount(); k++)
                {
                    chipGroup.getChildAt(k).setEnabled(true);
                }
            }
        }
        else
        {
            if (null != checkBoxes)
            {
                for (int index = 0; index < checkBoxes.size(); index++)
                {
                    AppCompatCheckBox widget = checkBoxes.get(index);
                    widget.setEnabled(true);
                }
            }
        }

        // Restores the tint list saved by applyBackground, and clears showDisabled so the restore
        // runs once per disabled spell.
        if (model.showDisabled)
        {
            applyTint(getView(), model, tintList, false);
            model.showDisabled = false;
        }
    }

    /**
     * Only the model reference changes: the built views, item lists and selectionFlags stay as
     * they were.
     */
    public void setModel(Component comp) {
        this.model = comp;
    }

    /**
     * Adds the current root view to the container; nothing happens while the container is null.
     * reset removes the same view.
     */
    public void addToParent()
    {
        if(container != null)
        {
            final View view = isChipMode ? (scrollView != null ? scrollView : chipGroup) : optionContainer;
            container.addView(view);
        }
    }

    /**
     * Flips the check state of the option for the given item, found with indexOf; an item not in
     * the list does nothing. No selection flag is set, so a switch flipped here is reported
     * through onItemSelected.
     */
    public void toggleItem(ChoiceItem choice)
    {
        int position = model.items.indexOf(choice);

        if(-1 == position)
        {
            return;
        }

        if(isSwitchMode())
        {
            if(switches != null && position < switches.size() && position >= 0)
            {
                SwitchCompat widget = switches.get(position);
                if(!widget.isChecked()) {
                    widget.setChecked(true);
                }else
                {
                    widget.setChecked(false);
                }
            }
        }
        else if(isChipMode)
        {
            if(chipGroup != null && position < chipGroup.getChildCount() && position >= 0)
            {
                Chip widget = (Chip)chipGroup.getChildAt(position);
                if(!widget.isChecked()) {
                    widget.setChecked(true);
                }else
                {
                    widget.setChecked(false);
                }
            }
        }
        else
        {
            if(checkBoxes != null && position < checkBoxes.size() && position >= 0)
            {
                AppCompatCheckBox widget = checkBoxes.get(position);
                if(!widget.isChecked()) {
                    widget.setChecked(true);
                }else
                {
                    widget.setChecked(false);
                }
            }
        }
    }

    @Override
    public Component getTagData() {
        return model;
    }

    @Override
    public View getView() {
        // Chip mode returns the scroll view if there is one, otherwise the chip group; every other
        // mode returns optionContainer.
        return isChipMode ? (scrollView != null ? scrollView : chipGroup) : optionContainer;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Returns true when an option is checked; otherwise shows the error icon and the empty-value
     * message and returns false.
     */
    @Override
    public boolean isEnabled()
    {
        // A checked chip is enough in chip mode. With none checked, the loop walks the
        // check-button list, which is empty in chip mode, so the error is shown and false is
        // returned.
        if (isChipMode && !chipGroup.getCheckedChipIds().isEmpty())
        {
            return true;
        }
        for (CompoundButton widget : isSwitchMode() ? switches : checkBoxes)
        {
            if (widget.isChecked())
            {
                return true;
            }
        }
        showError();
        MiscUtils.showMessage(context, "msg.empty");
        return false;
    }

    /**
     * Moves the root view by writing x and y into its existing layout params in place; it expects
     * measureHeight or updateLayoutParams to have set AbsoluteLayout params on that view already.
     */
    @Override
    public void applyLayoutParams(AbsoluteLayout.LayoutParams params) {

        if(isChipMode)
        {
            if(scrollView != null)
            {
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)scrollView.getLayoutParams();
                lp.x = params.x;
                lp = (AbsoluteLayout.LayoutParams)scrollView.getLayoutParams();
                lp.y = params.y;
            }
            else
            {
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)chipGroup.getLayoutParams();
                lp.x = params.x;
                lp = (AbsoluteLayout.LayoutParams)chipGroup.getLayoutParams();
                lp.y = params.y;
            }
        }else
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)optionContainer.getLayoutParams();
            lp.x = params.x;
            lp = (AbsoluteLayout.LayoutParams)optionContainer.getLayoutParams();
            lp.y = params.y;
        }
    }

    /**
     * Repeats measureHeight's sizing, storing width and height in the fields, but returns nothing.
     */
    @Override
    public void updateLayoutParams(AbsoluteLayout.LayoutParams layoutParams)
    {
        width = layoutParams.width;
        height = layoutParams.height;

        int rows = 0;

        boolean horizontalWrapContent;

        if (model.widthMode != null && !model.widthMode.equalsIgnoreCase("equal"))
        {
            horizontalWrapContent = true;
        }
        else
        {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (model.heightMode == null || model.heightMode.equalsIgnoreCase("equal"))
            {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            horizontalWrapContent = false;
        }

        final AbsoluteLayout.LayoutParams newLParams = new AbsoluteLayout.LayoutParams(
            width, height, layoutParams.x, layoutParams.y);
        final int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        if(isChipMode)
        {
            if (scrollView == null)
            {
                chipGroup.setLayoutParams(newLParams);
                chipGroup.measure(measureSpec, measureSpec);
                if (layoutParams.width > 0)
                {
                    if (!horizontalWrapContent)
                    {
                        width = chipGroup.getMeasuredWidth();
                        if (width > layoutParams.width)
                        {
                            rows = computeRows(width, layoutParams.width);
                            width = layoutParams.width;
                        }
                    }
                    else
                    {
                        rows = computeRows(chipGroup.getMeasuredWidth(), layoutParams.width);
                    }
                }

                if (layoutParams.height <= 0)
                {
                    height = chipGroup.getMeasuredHeight();
                    if (rows > 0)
                    {
                        height = rows * height;
                    }
                }
            }
            else
            {
                scrollView.setLayoutParams(newLParams);
                scrollView.measure(measureSpec, measureSpec);

                if (layoutParams.width > 0)
                {
                    if (!horizontalWrapContent)
                    {
                        width = scrollView.getMeasuredWidth();
                        if (width > layoutParams.width)
                        {
                            width = layoutParams.width;
                        }
                    }
                }

                if (layoutParams.height <= 0)
                {
                    height = scrollView.getMeasuredHeight();
                }
            }

        }
        else
        {
            optionContainer.setLayoutParams(newLParams);
            optionContainer.measure(measureSpec, measureSpec);

            if (layoutParams.width > 0)
            {
                if (!horizontalWrapContent)
                {
                    width = optionContainer.getMeasuredWidth();
                    if (width > layoutParams.width)
                    {
                        width = layoutParams.width;
                    }
                }
            }

            if (layoutParams.height <= 0)
            {
                height = optionContainer.getMeasuredHeight();
            }
        }
    }

    /**
     * Binding data only refreshes the background and disabled tint from the given component; the
     * options are not rebuilt.
     */
    @Override
    public void bindData(Component model)
    {
        applyBackground(model);
    }

}
