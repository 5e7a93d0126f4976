/*
 * Builds a vertical list of switches or checkboxes, one per configured option, from a Component,
 * and relays user changes to the page listener inherited from BaseWidget. checkboxStyle decides
 * the mode for the whole group: 1, 3 and 6 give switches and anything else gives checkboxes. The
 * views are kept in switches or checkBoxes in option order, so a view's list index is also its
 * option index. Checks made from code are kept from the page either by the per-switch checkedFlags
 * or by the shared suppressListener flag. refresh and invalidateView disable and re-enable the
 * whole group, and invalidateView restores the background tint that setBackgroundImage captures.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.evdelia.webaxn.R;
import com.evdelia.webaxn.utils.MiscUtils;

import java.util.ArrayList;

import unnamed.BitmapCache;
import unnamed.Component;
import unnamed.DisplayMetricsHelper;
import unnamed.LayoutEvent;
import unnamed.OptionItem;
import unnamed.ViewHelper;

public class OptionGroup extends BaseWidget {
    /**
     * Set true, together with lastChecked, only by the select-all listener on a change that
     * suppressListener does not swallow; nothing in this class clears it.
     */
    public boolean changedByUser = false;
    /**
     * Checked state from the last reported select-all change.
     */
    public boolean lastChecked = false;

    private Component config;
    private LinearLayout optionContainer;
    private LayoutContext screenInfo;
    /**
     * One-shot guard for checkbox and select-all changes: while true, the next checked-change that
     * reaches either listener goes unreported and resets it to false, whichever box it came from.
     */
    public boolean suppressListener = false;
    /**
     * Turned on by any option whose styleAttributes theme type is 1; the colour-list branches
     * below rely on it also meaning styleAttributes is non-null.
     */
    private boolean materialStyle;

    /**
     * Value of the option last clicked (checkboxes) or last toggled (switches, including swallowed
     * toggles made from code); null until then.
     */
    public String selectedValue = null;

    public OptionGroup(Context context, Component config, LayoutContext info) {
        super(context);
        this.config = config;
        // Sized to the option count; only switch indexes ever use it.
        checkedFlags = new int[config.options.size()];

        // Refreshed before the loop, since styleSwitch reads isLargeScreen from this same display
        // info.
        DisplayMetricsHelper.getInstance(context).getDisplayInfo().update();

        this.screenInfo = info;
        optionContainer = new LinearLayout(context);
        optionContainer.setOrientation(LinearLayout.VERTICAL);

        // Every option adds exactly one view to the container and one entry to its mode's list, in
        // order, which keeps list indexes aligned with config.options.
        for (int i = 0; i < config.options.size(); i++) {
            CompoundButton checkView;
            OptionItem option = config.options.elementAt(i);
            String label = option.label;

            if (isSwitchMode()) {
                SwitchCompat switchView;
                if (config.styleAttributes != null && config.styleAttributes.getThemeType() == 1) {

                    switchView = new SwitchCompat(context);
                    checkView = switchView;
                    materialStyle = true;
                } else {

                    switchView = new SwitchCompat(context);
                    checkView = switchView;
                }

                if (config.viewTag != null) {
                    ViewHelper.applyViewTag(checkView, config.viewTag.getValue());
                }
                if (!TextUtils.isEmpty(config.contentDescription)) {
                    checkView.setContentDescription(config.contentDescription);
                }

                checkView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                // Styles 1 and 3 get text labels and drawable thumb and track; style 6 only
                // recolours the stock ones, and only when styleAttributes exists.
                if (config.checkboxStyle == 1 || config.checkboxStyle == 3) {
                    styleSwitch(switchView);
                }

                if (config.checkboxStyle == 6) {
                    if (config.styleAttributes != null) {
                        tintSwitch(switchView, config.styleAttributes.getThumbOnColor(),
                                config.styleAttributes.getThumbOffColor());
                    }

                }

                // Attached even to a disabled switch, so it reports once invalidateView enables it.
                checkView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (buttonView != null) {

                            // The index in switches equals the option index, so it picks the
                            // option whose value becomes selectedValue.
                            int index = -1;
                            for (SwitchCompat view : switches) {
                                index++;
                                if (view.equals(buttonView)) {
                                    selectedValue = OptionGroup.this.config.options.elementAt(index).value;
                                    // programmatic changes are flagged so they do not notify the page
                                    if (checkedFlags[index] == 1) {
                                        checkedFlags[index] = 0;
                                        return;
                                    }

                                    // Only a change not flagged in checkedFlags gets here, and it
                                    // is reported with the newly set selectedValue.
                                    pageListener.onItemSelected(OptionGroup.this, getSelectedValue(),
                                            OptionGroup.this.config);

                                    break;
                                }
                            }
                        }
                    }


                });
                if (!config.enabled) {
                    checkView.setEnabled(false);
                }
                if (!TextUtils.isEmpty(label)) {
                    checkView.setText(label);
                    // Without a configured colour the label is black; a material text colour list,
                    // if set, overrides either.
                    if (config.textFormat.hasColor()) {
                        checkView.setTextColor(BaseWidget.fixAlpha(config.textFormat.getColor()));

                    } else {
                        checkView.setTextColor(Color.BLACK);
                    }
                    if (config.textFormat.hasTypeface()) {
                        checkView.setTypeface(BaseWidget.getTypefaceStyle(config.textFormat.getStyle()));
                    }

                    if (materialStyle && !TextUtils.isEmpty(config.styleAttributes.getTextColors())) {
                        ColorStateList colorStateList = MiscUtils.parseColorStateList(config.styleAttributes.getTextColors());
                        if (colorStateList != null) {
                            checkView.setTextColor(colorStateList);
                        }
                    }
                }
                // A view holds one checked-change listener, so the select-all listener replaces
                // the index-tracking one set above; this switch then reports through
                // onValueChanged and leaves selectedValue unchanged.
                if (option.id != null && option.id.equals("SELECTALL")) {
                    checkView.setTag(option.id);
                    checkView.setOnCheckedChangeListener(selectAllListener);
                }

                // Thumb and track colour lists are applied after any style 6 tint, so they win
                // when both are set.
                if (materialStyle) {
                    if (!TextUtils.isEmpty(config.styleAttributes.getThumbColors())) {
                        ColorStateList colorStateList = MiscUtils.parseColorStateList(config.styleAttributes.getThumbColors());
                        if (colorStateList != null) {
                            switchView.setThumbTintList(colorStateList);
                        }
                    }
                    if (!TextUtils.isEmpty(config.styleAttributes.getTrackColors())) {
                        ColorStateList colorStateList = MiscUtils.parseColorStateList(config.styleAttributes.getTrackColors());
                        if (colorStateList != null) {
                            switchView.setTrackTintList(colorStateList);
                        }
                    }
                }

                switches.add(switchView);

            } else {
                AppCompatCheckBox checkBox;
                if (config.styleAttributes != null && config.styleAttributes.getThemeType() == 1) {

                    checkBox = new AppCompatCheckBox(context);
                    checkView = checkBox;
                    materialStyle = true;
                } else {
                    checkBox = new AppCompatCheckBox(context);
                    checkView = checkBox;
                }

                if (config.viewTag != null) {
                    ViewHelper.applyViewTag(checkView, config.viewTag.getValue());
                }
                if (!TextUtils.isEmpty(config.contentDescription)) {
                    checkView.setContentDescription(config.contentDescription);
                }


                // The default template is set first and replaced for styles 2, 4 and 5; other
                // checkbox styles keep it.
                checkBox.setButtonDrawable(R.drawable.checkbox_template);
                if (config.checkboxStyle == 2) {
                    checkBox.setButtonDrawable(R.drawable.rb_template_for_cutsom);
                } else if (config.checkboxStyle == 4) {
                    checkBox.setButtonDrawable(R.drawable.checkbox_template_blue);
                } else if (config.checkboxStyle == 5) {
                    checkBox.setButtonDrawable(R.drawable.rb_template_for_cutsom_full_width);
                }
                if (!TextUtils.isEmpty(label)) {
                    checkView.setText(label.trim());

                    // Adds 5 dp of left padding, rounded to pixels: at density 2.0, 5 × 2.0 + 0.5
                    // = 10.5, cast to 10 px; at density 1.5 it is 8 px.
                    checkView.setPadding(checkView.getPaddingLeft() + (int) ((5 * config.density) + 0.5f), checkView.getPaddingTop(), checkView.getPaddingRight(), checkView.getPaddingBottom());
                    if (config.textFormat.hasColor()) {
                        checkView.setTextColor(BaseWidget.fixAlpha(config.textFormat.getColor()));

                    } else {
                        checkView.setTextColor(Color.BLACK);
                    }
                    // Typeface and style are set only together with a text size.
                    if (config.textFormat.hasTextSize()) {
                        checkView.setTextSize(config.textFormat.getTextSize());
                        checkView.setTypeface(config.textFormat.getTypeface(), BaseWidget.normalizeStyle(config.textFormat.getStyle()));
                    }
                    // Letter spacing is applied whether or not the format defines one.
                    checkView.setLetterSpacing(config.textFormat.getLetterSpacing());

                    if (materialStyle && !TextUtils.isEmpty(config.styleAttributes.getTextColors())) {
                        ColorStateList colorStateList = MiscUtils.parseColorStateList(config.styleAttributes.getTextColors());
                        if (colorStateList != null) {
                            checkView.setTextColor(colorStateList);
                        }
                    }

                }
                // Button tint needs no label, so it runs outside the label block.
                if (materialStyle && !TextUtils.isEmpty(config.styleAttributes.getButtonColors())) {
                    ColorStateList colorStateList = MiscUtils.parseColorStateList(config.styleAttributes.getButtonColors());
                    if (colorStateList != null) {
                        checkView.setButtonTintList(colorStateList);
                    }

                }
                // Marks the select-all box so that the item check listener below does not replace
                // its listener.
                boolean selectAllOption = false;
                if (option.id != null && option.id.equals("SELECTALL")) {
                    checkView.setTag(option.id);
                    checkView.setOnCheckedChangeListener(selectAllListener);
                    selectAllOption = true;
                }

                // Listeners go on disabled boxes too, so they report once invalidateView enables them.
                checkView.setFocusable(true);
                // A user tap reaches both listeners: the checked-change one reports
                // onValueChanged, and the click one records selectedValue and reports
                // onItemSelected; setChecked from code reaches only the checked-change one.
                checkView.setOnClickListener(itemClickListener);
                if (!selectAllOption) {
                    checkView.setOnCheckedChangeListener(itemCheckListener);
                }
                if (!config.enabled) {
                    checkView.setEnabled(false);
                }
                checkBoxes.add(checkBox);
            }


            optionContainer.addView(checkView);
        }

        // Marks the container for the disabled tint, which setBackgroundImage and refresh apply
        // and invalidateView removes.
        if (!config.enabled) {
            config.disabledTint = true;
        }

    }

    /**
     * Builds checked and unchecked colour lists for thumb and track from two colours; if either
     * colour equals -1, the int for opaque white, no tint is applied at all.
     */
    private void tintSwitch(SwitchCompat view, int onColor, int offColor) {

        if (onColor == -1 || offColor == -1) {
            return;
        }

        ColorStateList thTint = MiscUtils.createColorStateList(
                android.R.attr.state_checked,
                onColor,
                -1,
                offColor
        );

        // The track uses the same colour at alpha 77 of 255, about 30 percent: an on colour of
        // 0xFF2196F3 gives 0x4D2196F3.
        int onTrackColor = android.graphics.Color.argb(77,
                android.graphics.Color.red(onColor),
                android.graphics.Color.green(onColor),
                android.graphics.Color.blue(onColor)
        );
        int offTrackColor = android.graphics.Color.argb(77,
                android.graphics.Color.red(offColor),
                android.graphics.Color.green(offColor),
                android.graphics.Color.blue(offColor)
        );

        ColorStateList trTint = MiscUtils.createColorStateList(
                android.R.attr.state_checked,
                onTrackColor,
                -1,
                offTrackColor
        );

        view.setThumbTintList(thTint);
        view.setTrackTintList(trTint);
    }

    /**
     * Turns the switch into a toggle labelled ON and OFF in bold, with a thumb and track chosen by
     * style 1 or 3.
     */
    private void styleSwitch(SwitchCompat switchView) {
        switchView.setTextOff("OFF");
        switchView.setTextOn("ON");
        switchView.setShowText(true);

        switchView.setSwitchTextAppearance(context, R.style.style_switch);

        switchView.setSwitchTypeface(null, Typeface.BOLD);
        // Thumb text padding is ten times the density on large screens and otherwise the density
        // truncated: at density 3.0 that is 30 px against 3 px.
        if (DisplayMetricsHelper.getInstance(context).getDisplayInfo().isLargeScreen()) {
            switchView.setThumbTextPadding((int) (config.density * 10));
        } else {
            switchView.setThumbTextPadding((int) config.density);
        }

        switchView.setThumbDrawable(createToggleDrawable(config.checkboxStyle));

        if (config.checkboxStyle == 1) {
            switchView.setTrackResource(R.drawable.outline_bg);
        } else if (config.checkboxStyle == 3) {
            switchView.setTrackResource(R.drawable.outline_fil_bg);

        }
    }

    /**
     * Checkbox-mode views in option order; stays empty in switch mode.
     */
    private ArrayList<AppCompatCheckBox> checkBoxes = new ArrayList<>();

    /**
     * One slot per switch index, set to 1 just before a programmatic setChecked so the switch
     * listener swallows that change and resets it to 0; the constructor makes one slot per option.
     */
    public int[] checkedFlags;
    /**
     * Switch-mode views in option order; stays empty in checkbox mode.
     */
    private final ArrayList<SwitchCompat> switches = new ArrayList<>();

    /**
     * Listener for every checkbox except select-all; checking a box clears its error before
     * reporting.
     */
    private CompoundButton.OnCheckedChangeListener itemCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView != null) {
                if (isChecked) {
                    buttonView.setError(null);
                }
                if (!suppressListener) {
                    pageListener.onValueChanged(OptionGroup.this);
                } else {
                    suppressListener = false;
                }
            }
        }
    };

    /**
     * Listener for the option whose id is SELECTALL, in either mode; it records changedByUser and
     * lastChecked before reporting.
     */
    private CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                buttonView.setError(null);
            }
            if (!suppressListener) {
                changedByUser = true;
                lastChecked = isChecked;
                pageListener.onValueChanged(OptionGroup.this);
            } else {
                suppressListener = false;
            }
        }
    };

    /**
     * Records the tapped checkbox's option value, shows any configured clickAction as a toast and
     * reports the selection; a view not found in checkBoxes leaves the previous selectedValue.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int index = -1;
            for (AppCompatCheckBox chk : checkBoxes) {
                index++;
                if (chk.equals(v)) {
                    selectedValue = config.options.elementAt(index).value;
                    break;
                }
            }

            if (!TextUtils.isEmpty(config.clickAction)) {
                showToast(config.clickAction);
            }
            pageListener.onItemSelected(OptionGroup.this, getSelectedValue(), config);

        }
    };

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<AppCompatCheckBox> getCheckBoxes() {
        return checkBoxes;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    /**
     * Builds the switch thumb: a StateListDrawable uses the first state set that matches, so
     * pressed, checked and selected all show fil_bg, and the empty set added last is the fallback
     * for any other state.
     */
    public StateListDrawable createToggleDrawable(int optionStyle) {
        StateListDrawable toggleDrawable = null;
        try {
            toggleDrawable = new StateListDrawable();

            toggleDrawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.fil_bg));
            toggleDrawable.addState(new int[]{android.R.attr.state_checked}, context.getResources().getDrawable(R.drawable.fil_bg));
            toggleDrawable.addState(new int[]{android.R.attr.state_selected}, context.getResources().getDrawable(R.drawable.fil_bg));

            // Only styles 1 and 3 get a fallback; any other style leaves the thumb with no
            // drawable for the plain state.
            if (optionStyle == 1) {
                toggleDrawable.addState(new int[]{}, context.getResources().getDrawable(R.drawable.bg_fill));

            } else if (optionStyle == 3) {
                toggleDrawable.addState(new int[]{}, context.getResources().getDrawable(R.drawable.toggle_bg_off));
            }

        } catch (Exception ex) {

        }
        // Any exception while loading resources is swallowed, and the drawable is returned with
        // the states added so far.
        return toggleDrawable;
    }

    /**
     * Puts the error icon on the first checkbox only; in switch mode checkBoxes is empty, so
     * nothing is shown.
     */
    public void showErrorIcon() {
        Drawable errorIcon = context.getResources().getDrawable(R.drawable.ic_error_outline_black_24dp);
        if (checkBoxes != null && checkBoxes.size() > 0) {
            AppCompatCheckBox chk = checkBoxes.get(0);
            chk.setCompoundDrawablesWithIntrinsicBounds(null, null, errorIcon, null);
            chk.setError(null, errorIcon);
        }
    }

    /**
     * The answer depends only on config, so a group never mixes switches and checkboxes.
     */
    public boolean isSwitchMode() {
        return config.checkboxStyle == 1 || config.checkboxStyle == 3 || config.checkboxStyle == 6;
    }

    public void applyExtraStyle() {
        // Animates the container that getView returns.
        if (config.animation != null) {
            BaseWidget.applyAnimation(config.animation, getView());
        }

    }

    /**
     * Switches are flagged before unchecking so the page is not told; checkboxes are unchecked
     * without suppressListener, so each one that was checked reports onValueChanged.
     */
    public void clearSelection() {

        if (isSwitchMode()) {
            if (switches != null) {
                for (int i = 0; i < switches.size(); i++) {
                    SwitchCompat view = switches.get(i);
                    // Only switches that will change are flagged, because setChecked fires the
                    // listener only on a real change and an unused flag would swallow the next
                    // user toggle.
                    if (view.isChecked()) {
                        checkedFlags[i] = 1;
                        view.setChecked(false);
                    }
                }
            }
        } else {
            if (checkBoxes != null) {
                for (int i = 0; i < checkBoxes.size(); i++) {
                    AppCompatCheckBox chk = checkBoxes.get(i);
                    chk.setChecked(false);
                }
            }
        }

    }

    public int getGravity() {
        // Matching ignores case and accepts one letter or the full word: "c" gives
        // CENTER_HORIZONTAL, and "R" with rightToLeft gives LEFT.
        int arrange = Gravity.LEFT;
        if (config != null && config.alignment != null) {

            if (config.alignment.equalsIgnoreCase("C") || config.alignment.equalsIgnoreCase("Center")) {
                arrange = Gravity.CENTER_HORIZONTAL;
            } else if (config.alignment.equalsIgnoreCase("L") || config.alignment.equalsIgnoreCase("Left")) {
                // When rightToLeft is set, left and right are swapped; centre and unknown values are
                // unaffected, and a missing alignment gives LEFT.
                arrange = rightToLeft ? Gravity.RIGHT : Gravity.LEFT;
            } else if (config.alignment.equalsIgnoreCase("R") || config.alignment.equalsIgnoreCase("Right")) {
                arrange = rightToLeft ? Gravity.LEFT : Gravity.RIGHT;
            }
        }

        return arrange;

    }

    /**
     * A drawable resource named by backgroundResName takes precedence over the raw bytes; each
     * path caches its decoded bitmap, under the resource name or under backgroundKey.
     */
    public void setBackgroundImage(byte[] data) {
        int resID = 0;
        if (!TextUtils.isEmpty(config.backgroundResName)) {
            resID = context.getResources().getIdentifier(config.backgroundResName, "drawable", context.getPackageName());
        }

        if (resID > 0) {
            try {
                Bitmap bmp = BitmapCache.getInstance(context).get(config.backgroundResName);
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(context.getResources(), resID);
                    if (bmp != null) {
                        BitmapCache.getInstance(context).put(config.backgroundResName, bmp);
                    }
                }

                // If decoding failed, bmp is null and this call throws; the catch logs it and the
                // background stays unchanged.
                if (NinePatch.isNinePatchChunk(bmp.getNinePatchChunk())) {
                    cachedBackground = new NinePatchDrawable(bmp, bmp.getNinePatchChunk(), new Rect(), null);
                } else {
                    cachedBackground = new BitmapDrawable(bmp);
                }
                // The background goes on optionContainer, the view returned by getView.
                optionContainer.setBackgroundDrawable(cachedBackground);
            } catch (OutOfMemoryError | Exception e) {

                e.printStackTrace();

            }
        } else if (data != null) {

            try {

                float density = DisplayMetricsHelper.getInstance(context).getDisplayInfo().getDensity();

                Bitmap bmp = BitmapCache.getInstance(context).get(config.backgroundKey);
                if (bmp == null) {
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bmp != null) {
                        BitmapCache.getInstance(context).put(config.backgroundKey, bmp);
                    }
                }
                // Marks the bitmap, which may be the cached one, as 160 dpi; a nine-patch is then
                // scaled to the screen, so density 2.0 gives a target density of 320.
                bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                Drawable d;

                if (NinePatch.isNinePatchChunk(bmp.getNinePatchChunk())) {
                    NinePatchDrawable nd = new NinePatchDrawable(bmp, bmp.getNinePatchChunk(), new Rect(), null);
                    nd.setTargetDensity((int) (density * DisplayMetrics.DENSITY_DEFAULT));
                    d = nd;
                } else {
                    d = new BitmapDrawable(bmp);
                }

                cachedBackground = d;
                optionContainer.setBackgroundDrawable(cachedBackground);
            } catch (OutOfMemoryError | Exception e) {

                e.printStackTrace();

            }
        }

        // Runs even when no background was set, capturing the tint that invalidateView restores
        // after the disabled tint.
        tintList = optionContainer.getBackgroundTintList();
        if (config.disabledTint) {
            BaseWidget.applyTint(optionContainer, config, null, true);
        }

    }

    /**
     * Checks one option chosen by selectedType: "1" matches the option id, "2" matches the label,
     * and any other non-null type parses value as an index; a null type does nothing and returns
     * false.
     */
    public boolean selectItem(String value, String selectedType) {
        boolean success = false;

        // Checks made here set no checkedFlags entry and leave suppressListener alone, so a switch
        // that changes reports onItemSelected and a checkbox reports through its checked-change
        // listener.
        if (isSwitchMode()) {
            if (selectedType != null) {
                if (selectedType.equals("1")) {
                    for (int i = 0; i < config.options.size(); i++) {
                        // The first matching id wins.
                        if (TextUtils.equals(config.options.elementAt(i).id, value)) {

                            // An option index beyond the view list returns false; a view that is
                            // already checked still counts as success.
                            if (i < switches.size()) {
                                switches.get(i).setChecked(true);
                                success = true;
                            }
                            break;
                        }
                    }
                } else if (selectedType.equals("2")) {
                    for (int i = 0; i < config.options.size(); i++) {
                        if (TextUtils.equals(config.options.elementAt(i).label, value)) {
                            if (i < switches.size()) {
                                switches.get(i).setChecked(true);
                                success = true;
                            }
                            break;
                        }
                    }
                } else {
                    try {
                        // For example, value "2" checks the third switch; "abc" or "-1" throws
                        // inside the try, is logged and returns false.
                        int option = Integer.parseInt(value);
                        if (option < switches.size()) {
                            switches.get(option).setChecked(true);
                            success = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            if (selectedType != null) {
                if (selectedType.equals("1")) {
                    for (int i = 0; i < config.options.size(); i++) {
                        if (TextUtils.equals(config.options.elementAt(i).id, value)) {

                            if (i < checkBoxes.size()) {
                                checkBoxes.get(i).setChecked(true);
                                success = true;
                            }
                            break;
                        }
                    }
                } else if (selectedType.equals("2")) {
                    for (int i = 0; i < config.options.size(); i++) {
                        if (TextUtils.equals(config.options.elementAt(i).label, value)) {
                            if (i < checkBoxes.size()) {
                                checkBoxes.get(i).setChecked(true);
                                success = true;
                            }
                            break;
                        }
                    }
                } else {
                    try {
                        int option = Integer.parseInt(value);
                        if (option < checkBoxes.size()) {
                            checkBoxes.get(option).setChecked(true);
                            success = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return success;
    }

    /**
     * In switch mode an already checked switch returns false, and a real change is flagged so the
     * page is not told; in checkbox mode true is returned even if the box was already checked.
     * index must not be negative.
     */
    public boolean checkItem(int index) {
        if (isSwitchMode()) {
            if (switches != null && index < switches.size()) {
                SwitchCompat view = switches.get(index);
                if (!view.isChecked()) {
                    checkedFlags[index] = 1;
                    view.setChecked(true);
                    return true;
                }
            }
        } else {
            if (checkBoxes != null && index < checkBoxes.size() && checkBoxes.get(index) != null) {
                checkBoxes.get(index).setChecked(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the config without rebuilding views or resizing checkedFlags, so both still follow
     * the options given at construction.
     */
    public void setConfig(Component config) {
        this.config = config;
    }

    public void addToParent() {
        // Needs container from BaseWidget; without it the group is never added.
        if (container == null) {
            return;
        }

        int width;
        // A null widthMode or "equal" fills the parent; any other mode resolves a width from the
        // screen bounds without subtracting margins.
        if (config.widthMode != null && !config.widthMode.equalsIgnoreCase("equal")) {
            width = config.resolveWidth(screenInfo.bounds.width());
        } else {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // All four margins are computed from the screen width.
        lp.setMargins(config.getMarginLeft(screenInfo.bounds.width()), config.getMarginTop(screenInfo.bounds.width()), config.getMarginRight(
                screenInfo.bounds.width()), config.getMarginBottom(screenInfo.bounds.width()));
        lp.width = width;
        lp.gravity = getGravity();
        container.addView(optionContainer, lp);
    }

    @Override
    public void refresh() {
        config.enabled = false;
        if (isSwitchMode()) {
            if (switches != null) {
                for (int i = 0; i < switches.size(); i++) {
                    SwitchCompat view = switches.get(i);
                    view.setEnabled(false);
                }
            }
        } else {
            if (checkBoxes != null) {
                for (int i = 0; i < checkBoxes.size(); i++) {
                    AppCompatCheckBox chk = checkBoxes.get(i);
                    chk.setEnabled(false);
                }
            }
        }

        if (config.disabledTint) {
            BaseWidget.applyTint(optionContainer, config, null, true);
        }
    }

    @Override
    public void invalidateView() {
        config.enabled = true;

        if (isSwitchMode()) {
            if (switches != null) {
                for (int i = 0; i < switches.size(); i++) {
                    SwitchCompat view = switches.get(i);
                    view.setEnabled(true);
                }
            }
        } else {
            if (checkBoxes != null) {
                for (int i = 0; i < checkBoxes.size(); i++) {
                    AppCompatCheckBox view = checkBoxes.get(i);
                    view.setEnabled(true);
                }
            }
        }

        if (config.disabledTint) {
            BaseWidget.applyTint(optionContainer, config, tintList, false);
            config.disabledTint = false;
        }
    }

    @Override
    public Component getTagData() {
        return config;
    }

    @Override
    public View getView() {
        return optionContainer;
    }

    @Override
    public boolean isEnabled() {
        // True when an option is checked; otherwise shows the error icon and an empty-value
        // message and reports false.
        for (CompoundButton view : isSwitchMode() ? switches : checkBoxes) {
            // With no options the loop is empty, so the group reports false.
            if (view.isChecked()) {
                return true;
            }
        }
        showErrorIcon();
        MiscUtils.showMessage(context, "msg.empty");
        return false;
    }

    @Override
    public void onEvent(LayoutEvent event, LayoutContext screen) {

        int width;

        if (config.widthMode != null && !config.widthMode.equalsIgnoreCase("equal")) {
            // Unlike addToParent, the margins are subtracted from the resolved width here; both
            // use the new screen.
            width = config.resolveWidth(screen.bounds.width())
                    - (config.getMarginLeft(screen.bounds.width())
                    + config.getMarginRight(screen.bounds.width()));
        } else {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Changes the width in place on the existing layout params: if resolveWidth gives 600 px
        // and the margins are 20 px each, the width becomes 560.
        optionContainer.getLayoutParams().width = width;
    }

    @Override
    public void bindData(Component config) {
        setBackgroundImage(config.backgroundData);
    }

}
