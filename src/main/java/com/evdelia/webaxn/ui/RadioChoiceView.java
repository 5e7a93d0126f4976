/*
 * Builds a RadioGroup with one AppCompatRadioButton per entry of a Component's choice list, and
 * reports checks and clicks to the inherited pageListener. The selection is read back as the
 * checked entry's value. It is set by index, id or text, according to a mode stored in PageStore
 * under the component's name. The enabled state is mirrored into model.enabled and the group tint.
 * applyBackground saves the group's tint list, and invalidateView later restores it. The
 * constructor builds the buttons, addToParent inserts the group into the container with width,
 * margins and gravity, and onEvent recomputes the width for a new layout.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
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
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.Vector;

import com.evdelia.webaxn.R;
import com.evdelia.webaxn.utils.MiscUtils;
import unnamed.BitmapCache;
import unnamed.ChoiceEntry;
import unnamed.Component;
import unnamed.DisplayMetricsHelper;
import unnamed.LayoutEvent;
import unnamed.PageStore;
import unnamed.ViewHelper;

public class RadioChoiceView extends BaseWidget {

    /**
     * Component that supplies choices, fonts, styles and enabled state; setModel can replace it
     * without rebuilding the buttons.
     */
    private Component model;
    /**
     * Group returned by getView; its children are added in choice order, so child i stands for
     * model.choices entry i while populate runs once per group.
     */
    private RadioGroup radioGroup;
    /**
     * Layout context kept from the constructor; addToParent derives width and margins from its
     * bounds width.
     */
    private LayoutContext layoutInfo;
    /**
     * Set to true when a button is built with theme button type 1 and never reset. From then on
     * the theme's text colour and button tint are applied to each button.
     */
    private boolean customButtons;
    /**
     * Attached even when the model is disabled, so the group reports once invalidateView enables
     * it; a newly checked button has its error marker cleared before the page is told of the change.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            // findViewById returns null for View.NO_ID, which the group reports after clearCheck,
            // so a cleared selection reaches neither setError nor onStateChanged.
            final AppCompatRadioButton btn = group.findViewById(checkedId);
            if (btn != null && btn.isChecked()) {
                btn.setError(null);
                pageListener.onStateChanged(RadioChoiceView.this);
            }
        }
    };

    /**
     * The listener is attached before populate adds the buttons, so it covers every child from the
     * start.
     */
    public RadioChoiceView(Context context, Component model, LayoutContext layoutContext) {
        super(context);
        this.model = model;
        this.layoutInfo = layoutContext;

        this.radioGroup = new RadioGroup(context);

        this.radioGroup.setOnCheckedChangeListener(checkedListener);
        // Marking tintDisabled here makes the later applyBackground call apply the disabled tint
        // to the group.
        if (!model.enabled) {
            radioGroup.setEnabled(false);
            model.tintDisabled = true;
        }

        populate(model);
    }

    /**
     * Populate the radio buttons based on model
     * @param model component
     */
    public void populate(Component model) {
        // Appends one button per choice, in list order; the loop reads model.choices.size() before
        // the null check below.
        for (int i = 0; i < model.choices.size(); i++) {
            AppCompatRadioButton radioButton;
            String text = null;
            Vector<ChoiceEntry> choices = model.choices;
            if (choices != null) {
                text = choices.elementAt(i).text;
            }

            // Theme button type 1 switches on customButtons for this and every later button in the
            // loop.
            if (this.model.theme != null && this.model.theme.getButtonType() == 1) {
                radioButton = new AppCompatRadioButton(context);
                customButtons = true;
            } else {
                radioButton = new AppCompatRadioButton(context);
            }
            // Every button gets the same component-wide content description.
            if (!TextUtils.isEmpty(this.model.contentDescription)) {
                radioButton.setContentDescription(this.model.contentDescription);
            }
            if (this.model.delegateProvider != null) {
                ViewHelper.applyDelegate(radioButton, this.model.delegateProvider.build());
            }

            // radio_button is the default. buttonStyle 2, 4 and 5 swap in radio_20, square and
            // square_20, and any other value keeps the default.
            radioButton.setButtonDrawable(R.drawable.radio_button);

            if (model.buttonStyle == 2) {
                radioButton.setButtonDrawable(R.drawable.radio_20);
            } else if (this.model.buttonStyle == 4) {
                radioButton.setButtonDrawable(R.drawable.square);
            } else if (this.model.buttonStyle == 5) {
                radioButton.setButtonDrawable(R.drawable.square_20);
            }

            // Disabled buttons get the click listener too, so they report once invalidateView
            // enables them.
            radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reports only when the clicked button ends up checked. The toast comes first,
                    // then onItemSelected with the value from getSelectedValue. Any exception is
                    // printed and swallowed, so a click never throws out of this listener.
                    try {
                        if (((AppCompatRadioButton) v).isChecked()) {
                            if (!TextUtils.isEmpty(RadioChoiceView.this.model.selectText)) {
                                showToast(RadioChoiceView.this.model.selectText);
                            }
                            pageListener.onItemSelected(RadioChoiceView.this, getSelectedValue(),
                                    RadioChoiceView.this.model);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Disabled buttons still receive both listeners, so invalidateView only needs to flip
            // setEnabled.
            if (!model.enabled) {
                radioButton.setEnabled(false);
            }
            // Font styling is applied only to labelled buttons. A theme text colour that parses to
            // a ColorStateList overrides the font colour set just before it.
            if (!TextUtils.isEmpty(text)) {

                radioButton.setText(text);
                radioButton.setTextColor(BaseWidget.fixAlpha(this.model.font.getColor()));
                radioButton.setTextSize(this.model.font.getSize());
                radioButton.setTypeface(this.model.font.getTypeface(), BaseWidget.normalizeStyle(this.model.font.getStyle()));
                radioButton.setLetterSpacing(this.model.font.getLetterSpacing());
                if (customButtons && !TextUtils.isEmpty(this.model.theme.getTextColor())) {
                    ColorStateList list = MiscUtils.parseColorStateList(this.model.theme.getTextColor());
                    if (list != null)
                        radioButton.setTextColor(list);
                }

            }

            // A button tint is applied only when the theme string parses; if parsing returns null,
            // the drawable keeps its own colours.
            if (customButtons) {
                if (!TextUtils.isEmpty(this.model.theme.getButtonTint())) {
                    ColorStateList list = MiscUtils.parseColorStateList(this.model.theme.getButtonTint());
                    if (list != null)
                        radioButton.setButtonTintList(list);
                }
            }

            radioGroup.addView(radioButton);
        }
    }

    /**
     * Returns the value of the selected item.
     *
     * @return the selected value, or null if nothing with a value is selected
     */
    public String getSelectedValue() {
        // Takes the first checked child and maps its position to the choice list. For example,
        // with three buttons and the second checked, index 1 yields choices.elementAt(1).value.
        // When nothing is checked or that value is empty, the result is null.
        String value = null;
        if (model.choices != null && radioGroup != null) {
            int selectedIndex = -1;
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                if (((AppCompatRadioButton) radioGroup.getChildAt(i)).isChecked()) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex != -1) {
                ChoiceEntry choiceEntry = this.model.choices.elementAt(selectedIndex);
                if (choiceEntry != null && !TextUtils.isEmpty(choiceEntry.value)) {
                    value = choiceEntry.value;
                }
            }
        }
        return value;
    }

    public View getChildView(int index) {
        return radioGroup.getChildAt(index);
    }

    public int getChildCount() {
        return radioGroup.getChildCount();
    }

    /**
     * Find the index of specified entity based on model.
     *
     * @param value string to be searched
     * @return index of the given string
     */
    public int findIndex(String value) {
        // Starts at 0, so an empty value, a non-numeric index or an unmatched id or text all
        // return 0 rather than a miss marker.
        int index = 0;
        PageStore pageInfo = PageStore.getInstance(context);
        String storedMode = pageInfo.getValue(model.name);
        if (!TextUtils.isEmpty(value)) {
            // If no mode is stored, the value is read as an index (mode 0). A stored mode string
            // that fails to parse leaves mode at -1, and the default branch keeps index 0.
            int mode = (storedMode == null) ? 0 : -1;
            if (mode == -1) {
                try {
                    mode = Integer.parseInt(storedMode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            switch (mode) {
                // value is the index itself
                case 0:
                    try {
                        // Not range-checked: "9" returns 9 even with three choices.
                        index = Integer.parseInt(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // value matches the entry id
                case 1:
                    // The first choice whose id equals the value wins. TextUtils.equals treats two
                    // nulls as equal.
                    for (int i = 0; i < model.choices.size(); i++) {
                        if (TextUtils.equals(model.choices.elementAt(i).id, value)) {
                            index = i;
                            break;
                        }
                    }
                    break;
                // value matches the entry text
                case 2:
                    // The first choice whose text equals the value wins. For example, with stored
                    // mode "2", value "No" and texts {"Yes","No"}, the result is 1.
                    for (int i = 0; i < model.choices.size(); i++) {
                        if (TextUtils.equals(model.choices.elementAt(i).text, value)) {
                            index = i;
                            break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        return index;
    }

    /**
     * @return the radio group instance
     */
    public RadioGroup getGroup() {
        return this.radioGroup;
    }

    /**
     * Shows the error for this component.
     */
    public void showError() {
        // The marker goes only on the first button, as a right-hand compound drawable. When
        // another button is later checked, the group listener calls setError(null) on that newly
        // checked button.
        Drawable crossIcon = context.getResources().getDrawable(R.drawable.app_error);
        if (radioGroup != null && radioGroup.getChildCount() > 0) {
            AppCompatRadioButton defaultRadio = (AppCompatRadioButton) radioGroup.getChildAt(0);
            defaultRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, crossIcon, null);
            defaultRadio.setError(null, crossIcon);
        }
    }

    /**
     * Applies the component's animation, if any, to the view.
     */
    public void showHint() {
        // Animates the whole group, the same view getView returns.
        if (model.animation != null) {
            BaseWidget.applyAnimation(model.animation, this.getView());
        }
    }

    /**
     * Clear all selections
     */
    public void clearChecks() {
        // clearCheck makes the group report View.NO_ID, which the checked listener ignores.
        if (radioGroup != null) {
            radioGroup.clearCheck();
        }
    }

    /**
     * @return gravity of the view
     */
    public int getGravity() {
        // Left is the default, and "C"/"Center" (any case) centres. For "L"/"Left", right gravity
        // is chosen only when rightToLeft is set. For "R"/"Right", right gravity is chosen only
        // when it is not set, so "Right" under rightToLeft stays LEFT.
        int gravity = Gravity.LEFT;
        if (model != null && model.align != null) {
            if (model.align.equalsIgnoreCase("C") || model.align.equalsIgnoreCase("Center")) {
                gravity = Gravity.CENTER_HORIZONTAL;
            } else if ((model.align.equalsIgnoreCase("L")
                    || model.align.equalsIgnoreCase("Left")) ? rightToLeft : (model.align.equalsIgnoreCase("R")
                    || model.align.equalsIgnoreCase("Right")) && !rightToLeft) {
                gravity = Gravity.RIGHT;
            }
        }
        return gravity;
    }

    /**
     * Applies the background to the components
     * @param rawData image bytes used when no drawable resource is named
     */
    public void applyBackground(byte[] rawData) {
        DisplayMetricsHelper.getInstance(context).getMetrics().refresh();

        // getIdentifier returns 0 for an unknown name, which sends control to the raw-byte branch.
        int resId = 0;
        if (!TextUtils.isEmpty(model.backgroundResource)) {
            resId = context.getResources().getIdentifier(model.backgroundResource, "drawable", context.getPackageName());
        }
        if (resId > 0) {
            try {
                // Bitmaps are cached under the resource name; a decode result is stored only when
                // it is not null.
                Bitmap bmp = BitmapCache.getInstance(context).get(model.backgroundResource);
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(context.getResources(), resId);
                    if (bmp != null) {
                        BitmapCache.getInstance(context).put(model.backgroundResource, bmp);
                    }
                }

                // A nine-patch chunk selects NinePatchDrawable with zero padding; any other bitmap
                // becomes a plain BitmapDrawable. If decoding yields null, the exception lands in
                // the catch and the background stays as it was.
                if (NinePatch.isNinePatchChunk(bmp.getNinePatchChunk())) {
                    cachedBackground = new NinePatchDrawable(bmp, bmp.getNinePatchChunk(), new Rect(), null);
                } else {
                    cachedBackground = new BitmapDrawable(bmp);
                }
                radioGroup.setBackgroundDrawable(cachedBackground);
            } catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
            }
        } else {
            // Raw bytes are decoded and cached under backgroundKey. With no bytes and no resource,
            // the background is left untouched.
            if (rawData != null) {
                try {
                    Bitmap bmp = BitmapCache.getInstance(context).get(model.backgroundKey);
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
                        if (bmp != null) {
                            BitmapCache.getInstance(context).put(model.backgroundKey, bmp);
                        }
                    }

                    if (NinePatch.isNinePatchChunk(bmp.getNinePatchChunk())) {
                        cachedBackground = new NinePatchDrawable(bmp, bmp.getNinePatchChunk(), new Rect(), null);
                    } else {
                        cachedBackground = new BitmapDrawable(bmp);
                    }
                    radioGroup.setBackgroundDrawable(cachedBackground);
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The tint list is captured after the background is set. invalidateView needs this saved
        // list to restore the tint once the disabled tint is lifted.
        tintList = radioGroup.getBackgroundTintList();
        if (model.tintDisabled) {
            BaseWidget.applyTint(radioGroup, model, null, true);
        }
    }

    /**
     * set the selection based on index
     * @param index selection index
     */
    public void select(int index) {
        // getChildAt returns null outside 0..count-1, so an out-of-range index is ignored.
        // setChecked on a child makes the group fire its checked listener, but not the click
        // listener.
        if (radioGroup.getChildAt(index) != null) {
            ((AppCompatRadioButton) radioGroup.getChildAt(index)).setChecked(true);
        }
    }

    /**
     * set the selection based on value
     * @param value selection value
     * @return true if selection is available, else false
     */
    public boolean selectByValue(String value) {
        // Returns true when an index is resolved, including a parsed number beyond the last
        // button, where select does nothing.
        int indexToSelect;
        int mode;
        PageStore pageInfo = PageStore.getInstance(context);
        String storedMode = pageInfo.getValue(model.name);
        // With no stored mode, the value is tried as an index, then as an id, then as a text. For
        // example, ids {"a","b"}, texts {"Yes","No"} and value "No" fail the parse, miss the ids
        // and match text index 1.
        if (storedMode == null) {
            // No mode configured: try the value as index, then as id, then as text
            try {
                indexToSelect = Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();
                indexToSelect = -1;
            }
            if (-1 == indexToSelect) {
                for (int i = 0; i < model.choices.size(); i++) {
                    if (TextUtils.equals(model.choices.elementAt(i).id, value)) {
                        indexToSelect = i;
                        break;
                    }
                }
            }
            if (-1 == indexToSelect) {
                for (int i = 0; i < model.choices.size(); i++) {
                    if (TextUtils.equals(model.choices.elementAt(i).text, value)) {
                        indexToSelect = i;
                        break;
                    }
                }
            }
            // Mode -1 sends the switch to default, keeping the index found by the fallback chain.
            mode = -1;
        } else {
            try {
                mode = Integer.parseInt(storedMode);
            } catch (Exception e) {
                e.printStackTrace();
                mode = -1;
            }
            // With a stored mode, only the switch can resolve the index. An unparseable mode
            // leaves -1, and the method returns false.
            indexToSelect = -1;
        }
        switch (mode) {

            // value is the index itself
            case 0:
                try {
                    indexToSelect = Integer.parseInt(value);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // value matches the entry id
            case 1:
                for (int i = 0; i < model.choices.size(); i++) {
                    if (TextUtils.equals(model.choices.elementAt(i).id, value)) {
                        indexToSelect = i;
                        break;
                    }
                }
                break;

            // value matches the entry text
            case 2:
                for (int i = 0; i < model.choices.size(); i++) {
                    if (TextUtils.equals(model.choices.elementAt(i).text, value)) {
                        indexToSelect = i;
                        break;
                    }
                }
                break;

            default:
                break;
        }
        // -1 is the only miss marker here. Unlike findIndex, no match leaves the current selection
        // unchanged.
        if (-1 != indexToSelect) {
            select(indexToSelect);
            return true;
        }
        return false;
    }

    /**
     * Set the model.
     *
     * @param model component model
     */
    public void setModel(Component model) {
        // Only later reads see the new model; the buttons keep the labels, styles and listeners
        // they were built with.
        this.model = model;
    }

    /**
     * Set the component parameters and add to parent layout.
     */
    public void addToParent() {
        // Without a container the group is never attached, and onEvent would then find no layout
        // params.
        if (container == null) {
            return;
        }

        int width;
        // A null or "equal" width spec fills the parent. Otherwise resolveWidth applies, and a
        // negative result falls back to the bounds minus the side margins. For example, bounds
        // 1080 with margins 40 and 40 gives 1000.
        if (this.model.widthSpec == null || this.model.widthSpec.equalsIgnoreCase("equal")) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width = this.model.resolveWidth(layoutInfo.bounds.width());
            if (width < 0) {
                width = (layoutInfo.bounds.width()) - (this.model.getLeftMargin(layoutInfo.bounds.width()) + this.model.getRightMargin(layoutInfo.bounds.width()));
            }
        }

        radioGroup.setFocusable(true);

        // The constructor's MATCH_PARENT width is replaced below by the computed width, and
        // gravity comes from getGravity.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(model.getLeftMargin(layoutInfo.bounds.width()), model.getTopMargin(layoutInfo.bounds.width()),
                model.getRightMargin(layoutInfo.bounds.width()), model.getBottomMargin(layoutInfo.bounds.width()));
        params.width = width;
        params.gravity = getGravity();
        container.addView(radioGroup, params);

    }

    /**
     * mark the state as disabled.
     */
    @Override
    public void refresh() {
        // Disables the model and every button. The group tint changes only if tintDisabled was
        // already set, either by the constructor or by an earlier disabled state.
        model.enabled = false;
        if (radioGroup != null) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setEnabled(false);
            }
        }
        if (model.tintDisabled) {
            BaseWidget.applyTint(radioGroup, model, null, true);
        }
    }

    /**
     * mark the state as enabled.
     */
    @Override
    public void invalidateView() {
        // Re-enables every button and restores the tint list saved by applyBackground. Clearing
        // the flag makes the restore happen once, until the model is disabled again.
        model.enabled = true;
        if (radioGroup != null) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setEnabled(true);
            }
        }
        if (model.tintDisabled) {
            BaseWidget.applyTint(radioGroup, model, tintList, false);
            model.tintDisabled = false;
        }
    }

    /**
     * @return component model
     */
    @Override
    public Component getTagData() {
        return model;
    }

    /**
     * @return view instance
     */
    @Override
    public View getView() {
        return radioGroup;
    }

    /**
     * Shows the error and the empty-selection message when no button is checked.
     *
     * @return true when a button is checked, else false
     */
    @Override
    public boolean isEnabled() {
        // A checked button returns true with no side effects. Otherwise the error marker and the
        // "msg.empty" message are shown before returning false.
        if (radioGroup.getCheckedRadioButtonId() != View.NO_ID) {
            return true;
        }
        showError();
        MiscUtils.showMessage(context, "msg.empty");
        return false;
    }

    /**
     * Updates the width of the group for the given layout.
     */
    @Override
    public void onEvent(LayoutEvent event, LayoutContext layoutContext) {
        // Uses the same width rule as addToParent, but against the event's layout context. It
        // edits the existing layout params, so it must run after addToParent.
        int width;
        if (model.widthSpec == null || model.widthSpec.equalsIgnoreCase("equal")) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width = model.resolveWidth(layoutContext.bounds.width());
            if (width < 0) {
                width = (layoutContext.bounds.width()) - (model.getLeftMargin(layoutContext.bounds.width()) + model.getRightMargin(layoutContext.bounds.width()));
            }
        }
        radioGroup.getLayoutParams().width = width;
    }

    /**
     * Re-applies the background from the given model's data.
     */
    @Override
    public void bindData(Component model) {
        // Only the raw bytes come from the given model. The resource name and cache key still come
        // from this.model inside applyBackground.
        applyBackground(model.backgroundData);
    }
}
