/*
 * Builds a single-choice question widget from a Component. Button type 6 yields Material chips in
 * a ChipGroup, placed inside a HorizontalScrollView when the style asks for it; any other type
 * yields AppCompat radio buttons in a RadioGroup wrapped by a vertical LinearLayout. The outermost
 * of these views is the one that getView, setPadding, addToParent, reset and the layout methods
 * act on. Each option gets one child view in option order, so child indexes double as indexes into
 * question.options when reading, checking or selecting. Layout is measured with unspecified specs
 * and clamped to the given AbsoluteLayout size; for chips the height is also scaled by an
 * estimated row count.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.ViewCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Vector;

import com.evdelia.webaxn.R;
import com.evdelia.webaxn.utils.MiscUtils;

import unnamed.Padding;
import unnamed.Component;
import unnamed.QuestionHistory;
import unnamed.WidgetStyle;
import unnamed.DataStore;
import unnamed.OptionItem;

/**
 * Extends BaseWidget and reads and writes its context, container, pageListener, width, height and
 * tintList fields.
 */
public class OptionGroupView extends BaseWidget {

    /**
     * The model that drives the build. setModel swaps it without rebuilding the views, so later
     * reads of options, enabled or storeKey use the new object against the old views.
     */
    private Component question;
    private RadioGroup radioGroup;
    /**
     * Built only in chip mode, when radioGroup and radioContainer stay null. The reverse holds in
     * radio mode, which is why clearSelection tests both groups for null.
     */
    private ChipGroup chipGroup;
    /**
     * Non-null only in chip mode when the style asks for horizontal scrolling. It then wraps
     * chipGroup and becomes the outermost view.
     */
    private HorizontalScrollView scrollView;
    private SelectionListener selectionListener;
    /**
     * Fixed in the constructor; almost every method branches on it to pick the chip or the radio
     * views.
     */
    private boolean useChips;
    /**
     * Vertical wrapper holding radioGroup; in radio mode this wrapper, not the group itself, is
     * the outermost view.
     */
    private LinearLayout radioContainer;
    /**
     * Set only when question.style exists and has button style 1. It gates reads of the style's
     * text color and button tint, so those reads never see a null style.
     */
    private boolean useCustomButtons;
    private int savedIndex = 0;
    private boolean dirty = false;

    public OptionGroupView(Context context, String type, Component question, QuestionHistory prevQuestions, SelectionListener listener) {
        super(context);
        this.question = question;
        selectionListener = listener;
        // button type 6 shows the options as chips instead of radio buttons
        if (question.buttonType == 6) {
            useChips = true;
            initializeChipView();
        } else {
            radioGroup = new RadioGroup(this.context);
            radioGroup.setFocusable(true);
            radioContainer = new LinearLayout(this.context);
            radioContainer.setOrientation(LinearLayout.VERTICAL);
            radioContainer.addView(radioGroup);
            // The listeners go on a disabled group too, so it reports once invalidateView enables it.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // RadioGroup gives generated ids to children added without one, so checkedId
                    // finds the button. After clearCheck the id is -1, the lookup returns null and
                    // nothing is reported.
                    AppCompatRadioButton item = group.findViewById(checkedId);
                    if (item != null && item.isChecked()) {
                        // Clears any error that showErrorIcon left on the button that just became
                        // checked.
                        item.setError(null);
                        // Fires for programmatic checks too, such as selectOption. The click
                        // listener below reports onOptionSelected only for taps.
                        pageListener.onOptionChecked(OptionGroupView.this);
                    }
                }
            });
            // disabledTinted tells applyBackground and refresh to apply the disabled tint, and
            // tells invalidateView to restore the saved tint later.
            if (!question.enabled) {
                radioGroup.setEnabled(false);
                question.disabledTinted = true;
            }
            // One button per option, in order, so radio child index i stands for element i of
            // question.options.
            for (int i = 0; i < question.options.size(); i++) {
                String text = null;
                Vector<OptionItem> list = question.options;
                if (list != null) {
                    OptionItem option = list.elementAt(i);
                    text = option.text;
                }
                AppCompatRadioButton radioButton = null;
                if (question.style != null && question.style.getButtonStyle() == 1) {
                    radioButton = new AppCompatRadioButton(this.context);
                    useCustomButtons = true;
                } else {
                    radioButton = new AppCompatRadioButton(this.context);
                }
                if (!TextUtils.isEmpty(question.contentDescription))
                    radioButton.setContentDescription(question.contentDescription);
                if (question.elevation != null)
                    ViewCompat.setElevation(radioButton, question.elevation.getValue());
                // Default indicator drawable; button types 2, 4 and 5 replace it below, and any
                // other type keeps it.
                radioButton.setButtonDrawable(R.drawable.rb_template_for_cutsom);
                if (question.buttonType == 2) {
                    radioButton.setButtonDrawable(R.drawable.checkbox_template);
                } else if (question.buttonType == 4) {
                    radioButton.setButtonDrawable(R.drawable.rb_template_for_cutsom_full_width);
                } else if (question.buttonType == 5) {
                    radioButton.setButtonDrawable(R.drawable.checkbox_template_blue);
                }

                // The click callback runs after the button toggles, so the tapped button already
                // reads as checked. A radio button stays checked when tapped again, so a repeat
                // tap reports again.
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Exceptions from the toast, getSelectedValue or the page listener are
                        // caught and dropped.
                        try {
                            AppCompatRadioButton radioButton = (AppCompatRadioButton) v;

                            if (radioButton.isChecked()) {
                                if (!TextUtils.isEmpty(OptionGroupView.this.question.onSelectText)) {
                                    showToast(OptionGroupView.this.question.onSelectText);
                                }
                                pageListener.onOptionSelected(OptionGroupView.this, getSelectedValue(), OptionGroupView.this.question);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                // Disabled buttons still get their click listener, so invalidateView only has to
                // enable them.
                if (!question.enabled) {
                    radioButton.setEnabled(false);
                }
                // Buttons with empty text get no font, size, typeface or text color at all.
                if (!TextUtils.isEmpty(text)) {
                    radioButton.setText(text);

                    radioButton.setTextColor(fixAlpha(question.font.getColor()));
                    radioButton.setTextSize(question.font.getSize());
                    radioButton.setTypeface(question.font.getTypeface(), BaseWidget.normalizeStyle(question.font.getStyle()));
                    radioButton.setLetterSpacing(question.font.getLetterSpacing());
                    // The style's color list, when it parses, replaces the font color set just
                    // above.
                    if (useCustomButtons && !TextUtils.isEmpty(question.style.getTextColor())) {
                        ColorStateList stateList = MiscUtils.getColorStateList(question.style.getTextColor());
                        if (stateList != null) radioButton.setTextColor(stateList);
                    }
                }
                // Button tint is applied whether or not the option has text.
                if (useCustomButtons && !TextUtils.isEmpty(question.style.getButtonTint())) {
                    ColorStateList stateList = MiscUtils.getColorStateList(question.style.getButtonTint());
                    if (stateList != null) radioButton.setButtonTintList(stateList);
                }
                radioGroup.addView(radioButton);
            }
        }
    }

    // Estimates how many rows the chips wrap into for the given row width.
    private int wrapRows(int chipWidth, int rowWidth) {
        // Integer row estimate: the quotient of the widths, plus one row for any remainder. When
        // the remainder fills at least three quarters of a row and the group holds an odd number
        // of chips, two rows are added instead of one. Example: chipWidth 900 and rowWidth 400
        // give 2 rows plus a remainder of 100, which is below 300, so the result is 3. Content
        // narrower than one row returns 0. Callers pass only a positive rowWidth, which keeps the
        // division defined.
        int rows = 0;
        if (chipWidth / rowWidth <= 0) {
            rows = chipWidth / rowWidth;
        } else {
            rows = chipWidth / rowWidth;
            if (chipWidth % rowWidth > 0) {
                if (chipWidth % rowWidth >= rowWidth * .75F && chipGroup.getChildCount() % 2 != 0) {
                    rows += 2;
                } else {
                    rows += +1;
                }
            }
        }
        return rows;
    }

    /**
     * Builds chipGroup, plus scrollView when asked, with one inflated chip per option. It runs
     * only from the constructor for button type 6, before any other method touches the chip
     * fields.
     */
    private void initializeChipView() {
        chipGroup = new ChipGroup(context);
        Chip chipV = null;

        // Material default sizes are converted from dp to pixels with question.density, and a
        // style value at or below its default is ignored. With density 2 the icon default is 48px,
        // so a style icon size of 40 keeps the default and a size of 60 is applied.
        float defaultChipIconSize = 24.0F * question.density;
        float defaultChipCloseIconSize = 18.0F * question.density;
        float defaultChipCloseIconPad = 2.0F * question.density;
        float defaultChipTextStart = 8.0F * question.density;
        float defaultChipTextEnd = 6.0F * question.density;

        // Reports checks to the page listener, including programmatic ones from selectOption. A
        // cleared check finds no chip and is skipped.
        chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup chipGroup, int checkedId) {
                Chip item = chipGroup.findViewById(checkedId);
                if (item != null && item.isChecked()) {
                    pageListener.onOptionChecked(OptionGroupView.this);
                }
            }
        });
        if (!question.enabled) {
            chipGroup.setEnabled(false);
            question.disabledTinted = true;
        }
        if (question.style != null) {
            // The scroll view becomes the outermost view and the group is kept to one line.
            // measureHeight then takes its height directly instead of estimating wrapped rows.
            if (question.style.isHorizontalScroll()) {
                scrollView = new HorizontalScrollView(context);
                ChipGroup.LayoutParams lp = new ChipGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                scrollView.addView(chipGroup, lp);
                chipGroup.setSingleLine(true);

            }

            if (question.style.getChipSpacingHorizontal() > 0) {
                chipGroup.setChipSpacingHorizontal((int) question.style.getChipSpacingHorizontal());
            }
            if (question.style.getChipSpacingVertical() > 0) {
                chipGroup.setChipSpacingVertical((int) question.style.getChipSpacingVertical());
            }
            if (question.style.isSingleSelection()) {
                chipGroup.setSingleSelection(true);
            }
        }
        for (int i = 0; i < question.options.size(); i++) {

            WidgetStyle chipStyle = question.options.get(i).style != null ? question.options.get(i).style : new WidgetStyle();

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent; the chip's layout params come from the addView call at
            // the end of the loop.
            chipV = (Chip) inflater.inflate(R.layout.chip_choice, null, false);
            // An option without a style gets a chip with the default style, so chip indexes line up
            // with option indexes.
            if (chipStyle != null) {
                chipV.setCheckable(chipStyle.isCheckable());
                if (chipStyle.getChipStrokeWidth() > 0) {
                    chipV.setChipStrokeWidth(chipStyle.getChipStrokeWidth());
                }
                if (!TextUtils.isEmpty(chipStyle.getChipStrokeColor())) {
                    chipV.setChipStrokeColor(MiscUtils.parseColorList(chipStyle.getChipStrokeColor()));
                }
                if (!TextUtils.isEmpty(chipStyle.getChipBackgroundColor())) {
                    chipV.setChipBackgroundColor(MiscUtils.parseColorList(chipStyle.getChipBackgroundColor()));
                }

                if (!TextUtils.isEmpty(chipStyle.getRippleColor())) {
                    chipV.setRippleColor(MiscUtils.parseColorList(chipStyle.getRippleColor()));
                }

                // Icon settings apply only while the icon is visible. A drawable name that does
                // not resolve to a positive id leaves the chip's own icon in place.
                if (chipStyle.isChipIconVisible()) {
                    chipV.setChipIconVisible(chipStyle.isChipIconVisible());
                    if (!TextUtils.isEmpty(chipStyle.getChipIcon())) {
                        int id = MiscUtils.getDrawableId(context, chipStyle.getChipIcon());
                        if (id > 0) {
                            chipV.setChipIconResource(id);
                        }
                    }
                    if (chipStyle.getChipIconSize() > defaultChipIconSize) {
                        chipV.setChipIconSize(chipStyle.getChipIconSize());
                    }
                    // Start and end padding have no dp floor, unlike the icon size; any positive
                    // value is applied.
                    if (chipStyle.getChipStartPadding() > 0) {
                        chipV.setChipStartPadding(chipStyle.getChipStartPadding());
                    }
                    if (chipStyle.getChipEndPadding() > 0) {
                        chipV.setChipEndPadding(chipStyle.getChipEndPadding());
                    }
                    if (!TextUtils.isEmpty(chipStyle.getChipIconTint())) {
                        chipV.setChipIconTint(MiscUtils.parseColorList(chipStyle.getChipIconTint()));
                    }
                }
                if (chipStyle.isCheckedIconVisible()) {
                    chipV.setCheckedIconVisible(chipStyle.isCheckedIconVisible());
                    if (!TextUtils.isEmpty(chipStyle.getCheckedIcon())) {
                        int id = MiscUtils.getDrawableId(context, chipStyle.getCheckedIcon());
                        if (id > 0) {
                            chipV.setCheckedIconResource(id);
                        }
                    }
                    if (!TextUtils.isEmpty(chipStyle.getCheckedIconTint())) {
                        chipV.setCheckedIconTint(MiscUtils.parseColorList(chipStyle.getCheckedIconTint()));
                    }
                }
                if (chipStyle.isCloseIconVisible()) {
                    chipV.setCloseIconVisible(chipStyle.isCloseIconVisible());
                    if (!TextUtils.isEmpty(chipStyle.getCloseIcon())) {
                        int id = MiscUtils.getDrawableId(context, chipStyle.getCloseIcon());
                        if (id > 0) {
                            chipV.setCloseIconResource(id);
                        }
                    }
                    if (chipStyle.getCloseIconSize() > defaultChipCloseIconSize) {
                        chipV.setCloseIconSize(chipStyle.getCloseIconSize());
                    }
                    // Close icon paddings are applied only when they exceed 2dp in pixels.
                    if (chipStyle.getCloseIconStartPadding() > defaultChipCloseIconPad) {
                        chipV.setCloseIconStartPadding(chipStyle.getCloseIconStartPadding());
                    }
                    if (chipStyle.getCloseIconEndPadding() > defaultChipCloseIconPad) {
                        chipV.setCloseIconEndPadding(chipStyle.getCloseIconEndPadding());
                    }
                    if (!TextUtils.isEmpty(chipStyle.getCloseIconTint())) {
                        chipV.setCloseIconTint(MiscUtils.parseColorList(chipStyle.getCloseIconTint()));
                    }

                    chipV.setCloseIconContentDescription(chipStyle.getCloseIconDescription());
                }
                // The label always comes from the option's text, not from the style.
                chipV.setText(question.options.elementAt(i).text);

                if (chipStyle.getElevation() > 0) {
                    ViewCompat.setElevation(chipV, chipStyle.getElevation());
                }

                if (!TextUtils.isEmpty(chipStyle.getTextColor()) && MiscUtils.parseColorList(chipStyle.getTextColor()) != null) {
                    chipV.setTextColor(MiscUtils.parseColorList(chipStyle.getTextColor()));
                }
                // Text paddings are applied only above their defaults of 8dp at the start and 6dp
                // at the end, in pixels.
                if (chipStyle.getTextStartPadding() > defaultChipTextStart) {
                    chipV.setTextStartPadding(chipStyle.getTextStartPadding());
                }
                if (chipStyle.getTextEndPadding() > defaultChipTextEnd) {
                    chipV.setTextEndPadding(chipStyle.getTextEndPadding());
                }

                if (chipStyle.getElevation() > 0) {
                    chipV.setElevation(chipStyle.getElevation());
                }
                // Appearance is applied after the separate color and padding settings, so it wins
                // wherever it sets the same properties.
                if (chipStyle.getAppearance() != null) {
                    MiscUtils.applyAppearance(chipV, chipStyle.getAppearance());
                }
                // In chip mode the font is optional and is shared by every chip.
                if (question.font != null) {
                    chipV.setTextSize(question.font.getSize());
                    chipV.setTypeface(question.font.getTypeface(), BaseWidget.normalizeStyle(question.font.getStyle()));
                    chipV.setLetterSpacing(question.font.getLetterSpacing());
                }
                // Disabled chips get the listener too, so they report once invalidateView enables them.
                if (!question.enabled) {
                    chipV.setEnabled(false);
                }
                // Reports onOptionSelected only when the tap leaves the chip checked; a tap that
                // unchecks a chip reports nothing here.
                chipV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Chip chip = (Chip) v;

                            if (chip.isChecked()) {
                                if (!TextUtils.isEmpty(question.onSelectText)) {
                                    showToast(question.onSelectText);
                                }
                                pageListener.onOptionSelected(OptionGroupView.this, getSelectedValue(), question);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                ChipGroup.LayoutParams lp = new ChipGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                chipGroup.addView(chipV, lp);
            }
        }
    }

    @Override
    public void setPadding(Padding padding) {
        // Padding goes on the outermost view, the same one getView returns.
        View view;
        if (useChips) {
            if (scrollView != null) {
                view = scrollView;
            } else {
                view = chipGroup;
            }
        } else {
            view = radioContainer;
        }
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /**
     * Only one group exists, so exactly one branch runs. In radio mode, clearing fires the
     * checked-change listener with no checked button, so nothing is reported.
     */
    public void clearSelection() {
        if (radioGroup != null) {
            radioGroup.clearCheck();
        } else if (chipGroup != null) {
            chipGroup.clearCheck();
        }
    }

    /**
     * Finds the first checked child by position and returns the value of the option at the same
     * index. Returns null when nothing is checked or the chosen option's value is empty. Example:
     * with values a, b and c, checking the third child returns c.
     */
    public String getSelectedValue() {
        int index = -1;
        if (question.options != null) {

            if (useChips) {
                for (int i = 0; i < chipGroup.getChildCount(); i++) {
                    Chip chip = (Chip) chipGroup.getChildAt(i);
                    if (chip.isChecked()) {
                        index = i;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    AppCompatRadioButton radio = (AppCompatRadioButton) radioGroup.getChildAt(i);
                    if (radio.isChecked()) {
                        index = i;
                        break;
                    }
                }

            }
            if (index != -1) {
                OptionItem selectedOption = question.options.elementAt(index);
                if (selectedOption != null && !TextUtils.isEmpty(selectedOption.value)) {
                    return selectedOption.value;
                }
            }
        }
        return null;


    }

    /**
     * Returns the child view at the option's index, or null when the index is out of range,
     * because getChildAt returns null there.
     */
    public View getOptionView(int index) {
        if (useChips) {
            return chipGroup.getChildAt(index);
        } else {
            return radioGroup.getChildAt(index);
        }
    }

    /**
     * Counts the built child views, which number one per option.
     */
    public int getOptionCount() {
        if (useChips) {
            return chipGroup.getChildCount();
        } else {
            return radioGroup.getChildCount();
        }
    }

    /**
     * Turns a stored answer back into an option index, using the mode saved under
     * question.storeKey. Zero is also the fallback: an empty value, a non-numeric value in index
     * mode, a value matching no option, or a stored mode other than 0, 1 or 2 all give 0. Example:
     * with no stored mode and value "2" the result is 2; with mode 1 and a code found at position
     * 3 the result is 3.
     */
    public int findOptionIndex(String value) {
        String storeOption = DataStore.getInstance(context).getValue(question.storeKey);

        int targetOption = 0;

        if (!TextUtils.isEmpty(value)) {
            // stored mode: 0 = index, 1 = option code, 2 = option text
            int option = storeOption == null ? 0 : -1;
            if (option == -1) {
                try {
                    option = Integer.parseInt(storeOption);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (option != 0) {
                if (option != 1) {
                    if (option == 2) {
                        for (int i = 0; i < question.options.size(); i++) {
                            if (TextUtils.equals(question.options.elementAt(i).text, value)) {
                                targetOption = i;
                                break;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < question.options.size(); i++) {
                        if (TextUtils.equals(question.options.elementAt(i).code, value)) {
                            targetOption = i;
                            break;
                        }
                    }
                }
            } else {
                try {
                    targetOption = Integer.parseInt(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return targetOption;
    }

    /**
     * Marks only the first radio button, placing the error icon both as a right-hand drawable and
     * as the error indicator with no text. It does nothing in chip mode, where radioGroup is null.
     */
    public void showErrorIcon() {
        Drawable errorDrawable = context.getResources().getDrawable(R.drawable.ic_error_outline_black_24dp);
        if (radioGroup != null && radioGroup.getChildCount() > 0) {
            AppCompatRadioButton radioButton = (AppCompatRadioButton) radioGroup.getChildAt(0);
            radioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, errorDrawable, null);
            radioButton.setError(null, errorDrawable);
        }

    }

    /**
     * Out-of-range indexes return false, because getChildAt yields null for them.
     */
    public boolean isOptionChecked(int index) {
        CompoundButton selectedOption = null;
        if (useChips) {
            if (chipGroup.getChildAt(index) == null) return false;
            selectedOption = (Chip) chipGroup.getChildAt(index);
        } else {
            if (radioGroup.getChildAt(index) == null) return false;
            selectedOption = (AppCompatRadioButton) radioGroup.getChildAt(index);

        }
        return selectedOption.isChecked();

    }

    /**
     * Animates the outermost view when the model carries an animation.
     */
    public void applyDecoration() {
        if (question.animation != null) {
            applyAnimation(question.animation, getView());
        }
    }

    public void applyBackground(Component question) {
        // Saves the background's tint list in tintList so invalidateView can restore it after the
        // disabled tint. A model already marked disabledTinted gets that tint right away.
        Drawable background = buildBackground(question, 0, 0, false);
        if (background != null) {
            getView().setBackground(background);
            tintList = getView().getBackgroundTintList();
        }
        if (question.disabledTinted) {
            applyTint(getView(), question, null, true);
        }
    }

    @Override
    public void bindData(Component question) {
        // Only restyles the background; option texts and checked states are left untouched.
        applyBackground(question);
    }

    /**
     * Checking a child fires the group's checked-change listener, and so onOptionChecked, but not
     * onOptionSelected. An out-of-range index is ignored.
     */
    public void selectOption(int index) {
        if (useChips) {
            if (chipGroup.getChildAt(index) != null) ((Chip) chipGroup.getChildAt(index)).setChecked(true);
        } else {
            if (radioGroup.getChildAt(index) != null) ((AppCompatRadioButton) radioGroup.getChildAt(index)).setChecked(true);

        }
    }

    /**
     * Works like findOptionIndex but without the 0 fallback: it returns false when no index is
     * found. With no stored mode it tries the value as an index, then as an option code, then as
     * option text, and takes the first match. Example: value "B" on options coded A and B gives
     * index 1, while value "1" gives index 1 without looking at codes.
     */
    public boolean selectOptionByValue(String value) {
        int targetIndex = -1;
        String storeOption = DataStore.getInstance(context).getValue(question.storeKey);
        if (storeOption == null) {
            try {
                // A numeric value of -1 looks the same as a failed parse, so it falls through to
                // the code and text lookups.
                targetIndex = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
            if (targetIndex == -1) {
                for (int i = 0; i < question.options.size(); i++) {
                    if (TextUtils.equals(question.options.elementAt(i).code, value)) {
                        targetIndex = i;
                        break;
                    }
                }
            }
            if (targetIndex == -1) {
                for (int i = 0; i < question.options.size(); i++) {
                    if (TextUtils.equals(question.options.elementAt(i).text, value)) {
                        targetIndex = i;
                        break;
                    }
                }
            }
        } else {
            // A non-numeric stored mode stays -1, so no branch matches and the method returns
            // false.
            int option = -1;
            try {
                option = Integer.parseInt(storeOption);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (option != 0) {
                if (option != 1) {
                    if (option == 2) {
                        for (int i = 0; i < question.options.size(); i++) {
                            if (TextUtils.equals(question.options.elementAt(i).text, value)) {
                                targetIndex = i;
                                break;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < question.options.size(); i++) {
                        if (TextUtils.equals(question.options.elementAt(i).code, value)) {
                            targetIndex = i;
                            break;
                        }
                    }
                }
            } else {
                try {
                    targetIndex = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
            }
        }
        if (targetIndex != -1) {
            selectOption(targetIndex);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Sizes the outermost view for an AbsoluteLayout slot and returns the chosen height, also
     * storing it in the height field. A width mode other than equal keeps the slot's size. In the
     * content-sized case a null or equal height mode starts the height at WRAP_CONTENT. A positive
     * slot height is never replaced by a measured one, so in that case the result stays
     * WRAP_CONTENT.
     */
    public int measureHeight(AbsoluteLayout.LayoutParams layoutParams) {
        width = layoutParams.width;
        height = layoutParams.height;
        // an "equal" (or unset) width mode sizes the view to its content
        boolean updateWidth = false;
        if (question.widthMode != null && !question.widthMode.equalsIgnoreCase("equal")) {
            updateWidth = false;
        } else {
            width = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
            if (question.heightMode == null || question.heightMode.equalsIgnoreCase("equal")) {
                height = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
            }
            updateWidth = true;
        }

        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(width, height, layoutParams.x, layoutParams.y);
        // Unspecified specs let each view report its full natural size. A chip group therefore
        // reports all its chips on one line, and the row count below corrects for wrapping.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (useChips) {
            if (scrollView != null) {
                scrollView.setLayoutParams(lp);
                scrollView.measure(spec, spec);
                // The measured width is used only when sizing to content with a positive slot
                // width, and it never exceeds that width.
                if (layoutParams.width > 0 && updateWidth) {
                    width = scrollView.getMeasuredWidth();
                    if (width > layoutParams.width) {
                        width = layoutParams.width;
                    }
                }

                if (layoutParams.height <= 0) {

                    height = scrollView.getMeasuredHeight();
                }
            } else {
                chipGroup.setLayoutParams(lp);
                chipGroup.measure(spec, spec);
                int rowCount = 0;
                if (layoutParams.width > 0) {
                    if (updateWidth) {
                        width = chipGroup.getMeasuredWidth();
                        if (width > layoutParams.width) {
                            width = layoutParams.width;
                            // When sizing to content, rows are estimated only if the content is
                            // wider than the slot.
                            rowCount = wrapRows(chipGroup.getMeasuredWidth(), layoutParams.width);
                        }
                    } else {
                        // With a fixed width the estimate always runs; content narrower than the
                        // slot gives 0 rows and no scaling.
                        rowCount = wrapRows(chipGroup.getMeasuredWidth(), layoutParams.width);
                    }

                }
                if (layoutParams.height <= 0) {

                    height = chipGroup.getMeasuredHeight();
                    if (rowCount > 0) {
                        height = height * rowCount;
                    }
                }
            }
        } else {

            radioContainer.setLayoutParams(lp);
            radioContainer.measure(spec, spec);
            if (layoutParams.width > 0 && updateWidth) {
                width = radioContainer.getMeasuredWidth();
                if (width > layoutParams.width) {
                    width = layoutParams.width;
                }
            }
            if (layoutParams.height <= 0) {

                height = radioContainer.getMeasuredHeight();
            }
        }

        return height;
    }

    /**
     * Swaps the model only; views built from the old model stay as they are.
     */
    public void setModel(Component question) {
        this.question = question;
    }

    public void addToParent() {
        // Adds the outermost view to the container; nothing happens when no container is set.
        if (this.container != null) {
            View addView = null;
            if (useChips) {
                if (scrollView != null) {
                    addView = scrollView;
                } else
                    addView = chipGroup;
            } else {
                addView = radioContainer;
            }
            this.container.addView(addView);
            this.container.invalidate();
        }
    }

    @Override
    public void reset() {
        // Removes the same outermost view that addToParent added.
        if (useChips) {
            if (scrollView != null) {
                this.container.removeView(scrollView);
            } else
                this.container.removeView(chipGroup);
        } else {
            this.container.removeView(radioContainer);
        }
    }

    @Override
    public void refresh() {
        // Disables the model and every option view. The disabled tint is applied only while
        // disabledTinted is set.
        question.enabled = false;
        if (useChips) {
            if (chipGroup != null) {
                for (int i = 0; i < chipGroup.getChildCount(); i++) {
                    Chip chip = (Chip) chipGroup.getChildAt(i);
                    chip.setEnabled(false);
                }
            }
        } else {
            if (radioGroup != null) {
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    AppCompatRadioButton radio = (AppCompatRadioButton) radioGroup.getChildAt(i);
                    radio.setEnabled(false);
                }
            }
        }
        if (question.disabledTinted) {
            applyTint(getView(), question, null, true);
        }
    }

    @Override
    public void invalidateView() {
        // Reverses refresh and restores the saved tintList once. Clearing disabledTinted keeps a
        // second call from tinting again.
        question.enabled = true;
        if (useChips) {
            if (chipGroup != null) {
                for (int i = 0; i < chipGroup.getChildCount(); i++) {
                    Chip chip = (Chip) chipGroup.getChildAt(i);
                    chip.setEnabled(true);
                }
            }
        } else {
            if (radioGroup != null) {
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    AppCompatRadioButton radio = (AppCompatRadioButton) radioGroup.getChildAt(i);
                    radio.setEnabled(true);
                }
            }
        }
        if (question.disabledTinted) {
            applyTint(getView(), question, tintList, false);
            question.disabledTinted = false;
        }
    }

    @Override
    public Component getTagData() {
        return question;
    }

    @Override
    public View getView() {
        // Returns the scroll view if present, else the chip group, else the radio container.
        if (useChips) {
            if (scrollView != null) {
                return scrollView;
            }
            return chipGroup;
        } else {
            return radioContainer;
        }
    }

    @Override
    public int getWidth() {
        // Holds the value last set by measureHeight or updateLayoutParams: the slot size,
        // WRAP_CONTENT, or a measured size.
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * True when an option is checked; otherwise this shows the error icon and the empty-field
     * message and returns false.
     */
    @Override
    public boolean isEnabled() {
        for (int i = 0; i < getOptionCount(); i++) {
            if (isOptionChecked(i)) {
                return true;
            }
        }
        // Only radio mode shows the icon, since showErrorIcon needs radioGroup; chip mode shows
        // just the message.
        showErrorIcon();
        MiscUtils.showMessage(context, "msg.empty");
        return false;
    }

    @Override
    public void applyLayoutParams(AbsoluteLayout.LayoutParams layoutParams) {
        // Moves the outermost view to the slot's x and y by editing its current params in place,
        // and changes no size. It expects AbsoluteLayout params to be set already, as
        // measureHeight and updateLayoutParams do.
        View view = null;
        if (useChips) {
            if (scrollView != null) {
                AbsoluteLayout.LayoutParams xl = ((AbsoluteLayout.LayoutParams) scrollView.getLayoutParams());
                xl.x = layoutParams.x;
                view = scrollView;
            } else {
                AbsoluteLayout.LayoutParams xl = ((AbsoluteLayout.LayoutParams) chipGroup.getLayoutParams());
                xl.x = layoutParams.x;
                view = chipGroup;
            }
        } else {
            AbsoluteLayout.LayoutParams xl = ((AbsoluteLayout.LayoutParams) radioContainer.getLayoutParams());
            xl.x = layoutParams.x;
            view = radioContainer;
        }
        AbsoluteLayout.LayoutParams xl = ((AbsoluteLayout.LayoutParams) view.getLayoutParams());
        xl.y = layoutParams.y;
    }

    @Override
    public void updateLayoutParams(AbsoluteLayout.LayoutParams layoutParams) {
        // Uses the same sizing rules as measureHeight but returns nothing. A positive slot height
        // ends it early, leaving the height as set at the top.
        width = layoutParams.width;
        height = layoutParams.height;
        boolean updateWidth = false;
        if (question.widthMode != null && !question.widthMode.equalsIgnoreCase("equal")) {
            updateWidth = false;
        } else {
            width = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
            if (question.heightMode == null || question.heightMode.equalsIgnoreCase("equal")) {
                height = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
            }
            updateWidth = true;
        }

        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(width, height, layoutParams.x, layoutParams.y);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (useChips) {
            if (scrollView != null) {
                scrollView.setLayoutParams(lp);
                scrollView.measure(spec, spec);

                if (layoutParams.width > 0 && updateWidth) {
                    width = scrollView.getMeasuredWidth();
                    if (width > layoutParams.width) {
                        width = layoutParams.width;
                    }
                }

                // Returning here skips the measured height but keeps the width already computed
                // above.
                if (layoutParams.height > 0) {
                    return;
                }
                height = scrollView.getMeasuredHeight();
            } else {
                chipGroup.setLayoutParams(lp);
                chipGroup.measure(spec, spec);
                int rowCount = 0;
                if (layoutParams.width > 0) {
                    if (updateWidth) {
                        width = chipGroup.getMeasuredWidth();
                        if (width > layoutParams.width) {
                            width = layoutParams.width;
                            rowCount = wrapRows(chipGroup.getMeasuredWidth(), layoutParams.width);
                        }
                    } else {
                        rowCount = wrapRows(chipGroup.getMeasuredWidth(), layoutParams.width);
                    }

                }

                // The row estimate above is then unused, since a fixed slot height keeps its
                // value.
                if (layoutParams.height > 0) {
                    return;
                }
                height = chipGroup.getMeasuredHeight();
                if (rowCount > 0) {
                    height = height * rowCount;
                }
            }
        } else {

            radioContainer.setLayoutParams(lp);
            radioContainer.measure(spec, spec);
            if (layoutParams.width > 0 && updateWidth) {
                width = radioContainer.getMeasuredWidth();
                if (width > layoutParams.width) {
                    width = layoutParams.width;
                }
            }
            // Radio mode follows the same rule: a positive slot height is kept and the container's
            // measured height is not read.
            if (layoutParams.height > 0) {
                return;
            }
            height = radioContainer.getMeasuredHeight();

        }
    }


}
