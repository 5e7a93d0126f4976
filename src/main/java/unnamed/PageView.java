package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdelia.webaxn.ui.BaseWidget;
import com.evdelia.webaxn.ui.ButtonWidget;
import com.evdelia.webaxn.ui.CameraPreviewWidget;
import com.evdelia.webaxn.ui.ChipWidget;
import com.evdelia.webaxn.ui.ChoiceField;
import com.evdelia.webaxn.ui.FieldWidget;
import com.evdelia.webaxn.ui.ImageContainer;
import com.evdelia.webaxn.ui.ImageItemView;
import com.evdelia.webaxn.ui.ImageTextComponent;
import com.evdelia.webaxn.ui.LayoutContext;
import com.evdelia.webaxn.ui.OptionGroup;
import com.evdelia.webaxn.ui.OptionGroupView;
import com.evdelia.webaxn.ui.RadioChoiceView;
import com.evdelia.webaxn.ui.TextComponent;
import com.evdelia.webaxn.ui.TextImageView;
import com.evdelia.webaxn.ui.WebViewWidget;
import com.evdelia.webaxn.utils.MiscUtils;
import com.evdelia.webaxn.utils.ShareIntents;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The page currently on screen: its context, its progress bar, its configuration entries and the
 * actions waiting for an activity result. It shows a page in the activity's root layout, one
 * widget per component in a scrolling column (disabled when the component is, preselected from
 * its value), and as the widgets' PageListener it runs the components' actions; a request waits
 * until the page's required inputs have a value. The pages shown before are kept for the back
 * key.
 */
public class PageView implements MiscUtils.PageListener {

    /**
     * Device events (sensors, location...) a page listens to; paused and resumed with the
     * activity.
     */
    public interface DeviceEventListener {

        void release();

        void pause();

        void resume();
    }

    /**
     * The page's configuration entries by key (for example "sessiontimeout").
     */
    public interface PageConfig {

        ConfigEntry getEntry(String key);
    }

    /**
     * Switched to each displayed page's tree, handed to the navigator with every action, and read
     * by RequestBuilder for the page's fields.
     */
    public final ComponentRegistry pageContext = new ComponentRegistry();
    private final Navigator navigator;
    private final Context context;
    private final ViewGroup root;
    private final ProgressBar progressBar;
    private final TextView messageView;
    private final Map<Integer, Long> actionIds = new HashMap<>();
    /**
     * Pages shown before, newest at the head: show() pushes and handleBack() pops.
     */
    private final Deque<Page> history = new ArrayDeque<>();
    private Page page;
    private DeviceEventListener deviceEventListener;
    private BaseWidget activeWidget;
    /**
     * True only while display() creates widgets, so selections and clicks fired during building
     * (preselect included) run no action and change no value.
     */
    private boolean building;

    PageView(Navigator navigator, Context context, ViewGroup root) {
        this.navigator = navigator;
        this.context = context;
        this.root = root;
        // Horizontal style so progress draws as a bar; with a max of 100 the progress is a
        // percentage.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        messageView = new TextView(context);
        messageView.setTextColor(Color.RED);
    }

    /**
     * Shows the page in place of whatever the root layout holds (the splash, the previous page),
     * which is kept for handleBack unless the page starts a new history.
     */
    void show(Page next, boolean restart) {
        // A new history: back from this page goes to the activity instead of to earlier pages.
        if (restart) {
            history.clear();
        } else if (page != null) {
            // The page being replaced is pushed, not the new one, so handleBack returns to it.
            history.push(page);
        }
        display(next);
    }

    /**
     * Shows the message above the page's widgets.
     */
    void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    private void display(Page next) {
        page = next;
        // The registry switches to the new page's tree before any of its widgets exist.
        pageContext.setComponentTree(next.getContainer());
        // Only camera and video widgets set it again while this page is built.
        activeWidget = null;
        root.removeAllViews();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The same progress bar and message view serve every page; each must leave the previous
        // page's column first, because addView throws IllegalStateException for a view that
        // already has a parent.
        for (View view : new View[] {progressBar, messageView}) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Hidden on every page until a message or progress is shown.
            view.setVisibility(View.GONE);
            column.addView(view);
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        LayoutContext bounds = new LayoutContext();
        // The layout area is the whole screen in pixels.
        bounds.bounds.set(0, 0, width, metrics.heightPixels);
        bounds.c.set(bounds.bounds);
        // the selections and states set while building report nothing to the page
        building = true;
        for (Component component : next.getContainer().components) {
            BaseWidget widget = create(component, column, bounds);
            // An unknown kind gets no widget, so the component sends no field and is never checked
            // as a required input.
            if (widget == null) {
                continue;
            }
            // Both references point to the same widget; RequestBuilder.valueOf reads the widget
            // field.
            component.widget = widget;
            component.widgetView = widget;
            // widgets that do not place themselves: the component's size (-1, not fixed, fills
            // the width) and margins
            if (widget.getView() != null && widget.getView().getParent() == null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(component.getWidth(width),
                        component.getHeight(metrics.heightPixels));
                params.setMargins(component.getMarginLeft(width), component.getMarginTop(width),
                        component.getMarginRight(width), component.getMarginBottom(width));
                column.addView(widget.getView(), params);
            }
            if (!component.enabled) {
                // refresh() is the widgets' disabled look
                widget.refresh();
            }
            // Only a non-empty value is preselected; the page's own value is never cleared here.
            if (!TextUtils.isEmpty(component.value)) {
                preselect(widget, component);
            }
        }
        building = false;
        // The column goes inside a ScrollView, which takes a single child, so pages taller than
        // the screen scroll.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);
        root.addView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Title and menu are touched only when the context is an Activity.
        if (context instanceof Activity) {
            // A page without a title keeps the title of the page shown before.
            if (next.title != null) {
                ((Activity) context).setTitle(next.title);
            }
            ((Activity) context).invalidateOptionsMenu();
        }
    }

    /**
     * Creates the widget of the component's kind, in the order its code expects (style and
     * properties first, then its data and the placement that adds its view to the column).
     * Returns null for an unknown kind.
     */
    private BaseWidget create(Component c, LinearLayout column, LayoutContext bounds) {
        BaseWidget widget;
        // Clickable when any of action, actionId or link is non-empty.
        boolean clickable = !TextUtils.isEmpty(actionOf(c));
        switch (c.kind) {
            case "TextComponent":
            case "ImageTextComponent":
                TextComponent text = c.kind.equals("TextComponent") ? new TextComponent(context, c.text)
                        : new ImageTextComponent(context, c.text);
                text.applyProps(c);
                text.setClickEnabled(clickable);
                text.setLabel(c.label);
                // Multiline only when the text holds a newline.
                text.setMultiline(c.text != null && c.text.indexOf('\n') >= 0);
                if (c.style != null && c.style.hasTextColor()) {
                    text.applyStyle(c);
                }
                if (text instanceof ImageTextComponent && (c.imageData != null || !TextUtils.isEmpty(c.imageResource))) {
                    ((ImageTextComponent) text).loadImage(c.imageData);
                }
                prepare(text, column);
                text.addToLayout(bounds);
                // after the layout: ImageTextComponent's text-only layout replaces its root view
                text.bindData(c);
                // Text containing '<' is read as HTML and replaces the plain text bindData set, so
                // this stays after bindData.
                if (c.text != null && c.text.indexOf('<') >= 0) {
                    text.setSpannedText(Html.fromHtml(c.text, Html.FROM_HTML_MODE_LEGACY));
                }
                return text;
            case "TextImageView":
                ViewContext area = new ViewContext();
                area.width = bounds.bounds.width();
                // Filled only when absent, so a style given by the page wins; the default stays on
                // the component.
                c.textStyle = c.textStyle != null ? c.textStyle : plainText();
                TextImageView row = new TextImageView(context, c, c.text, area);
                prepare(row, column);
                row.setClickable(clickable);
                row.setExtraText(c.label);
                row.bindItem(c);
                // the image before the layout places it, the background image after the layout,
                // which gives the row a plain background
                row.setImage(c.imageData);
                if (c.type == 22 || c.type == 2 || c.type == 27) {
                    // the cells a touch highlights together (BaseWidget.touchHandler); a page
                    // shown again replaces its row's cell
                    c.children.removeIf(cell -> cell.component == c);
                    WidgetCell cell = new WidgetCell();
                    cell.component = c;
                    cell.widget = row;
                    c.children.add(cell);
                }
                // As wide as the screen, as high as its content, at the origin of the row.
                row.layoutItem(new AbsoluteLayout.LayoutParams(area.width, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
                row.bindData(c);
                row.attachToParent();
                return row;
            case "ImageItemView":
                // An empty style is stored on the component, so later displays of the page reuse
                // it.
                if (c.style == null) {
                    c.style = new WidgetStyle();
                }
                ImageItemView image = new ImageItemView(context, c, bounds);
                prepare(image, column);
                image.applyProps(c);
                image.setDimmed(c.dimmed);
                image.setLabelText(c.label);
                image.bindData(c);
                image.addToParent();
                return image;
            case "OptionGroup":
                widget = new OptionGroup(context, c, bounds);
                break;
            case "OptionGroupView":
                c.font = c.font != null ? c.font : plainText();
                // Each build gets an empty QuestionHistory, so no earlier answers carry over
                // between displays.
                widget = new OptionGroupView(context, c.kind, c, new QuestionHistory(), () -> "ACTION");
                break;
            case "RadioChoiceView":
                c.font = c.font != null ? c.font : plainText();
                widget = new RadioChoiceView(context, c, bounds);
                break;
            case "ChoiceField":
                c.textStyle = c.textStyle != null ? c.textStyle : plainText();
                widget = new ChoiceField(context, c.name, c, new LanguageData(), bounds, () -> "ACTION");
                break;
            case "FieldWidget":
                widget = new FieldWidget(context);
                break;
            case "ChipWidget":
                widget = new ChipWidget(context);
                break;
            case "ButtonWidget":
                widget = new ButtonWidget(context);
                break;
            case "ImageContainer":
                widget = new ImageContainer(context);
                break;
            case "ImageFieldView":
                widget = new ImageFieldView(context);
                break;
            case "ImageButtonView":
                widget = new ImageButtonView(context);
                break;
            case "WebViewWidget":
                widget = new WebViewWidget(context);
                break;
            case "CameraPreviewWidget":
                // Camera and video widgets become the active widget; with several on one page the
                // last one built wins.
                widget = activeWidget = new CameraPreviewWidget(context);
                break;
            case "VideoPlayerView":
                widget = activeWidget = new VideoPlayerView(context);
                break;
            default:
                return null;
        }
        // Shared path: listener and column first, then data; the four selection widgets place
        // themselves, the others are placed by display() because their view has no parent yet.
        prepare(widget, column);
        widget.bindData(c);
        if (widget instanceof OptionGroup) {
            ((OptionGroup) widget).addToParent();
        } else if (widget instanceof OptionGroupView) {
            ((OptionGroupView) widget).addToParent();
        } else if (widget instanceof RadioChoiceView) {
            ((RadioChoiceView) widget).addToParent();
        } else if (widget instanceof ChoiceField) {
            ((ChoiceField) widget).addToParent();
        }
        return widget;
    }

    private void prepare(BaseWidget widget, LinearLayout column) {
        widget.setPageListener(this);
        widget.setContainer(column);
    }

    /** Text format for widgets that read one without a null check: 14sp black. */
    private static Component.TextFormat plainText() {
        Component.TextFormat format = new Component.TextFormat();
        format.size = 14f;
        format.color = Color.BLACK;
        return format;
    }

    private static String actionOf(Component c) {
        // Precedence is action, then actionId, then link; the result may be null or empty.
        return !TextUtils.isEmpty(c.action) ? c.action : !TextUtils.isEmpty(c.actionId) ? c.actionId : c.link;
    }

    /**
     * Runs an action of the page: on the device when the navigator handles it locally, otherwise
     * as a request for the next page.
     */
    private void run(String action, Component component) {
        // a disabled component runs no action
        if (TextUtils.isEmpty(action) || building || component != null && !component.enabled) {
            // Empty actions and callbacks that arrive while the page is being built are dropped as
            // well.
            return;
        }
        ActionDispatcher dispatcher = navigator.getPage();
        ParentNode group = pageContext.getCurrentPage();
        // Local actions run even when required inputs are empty; only a request waits for
        // complete().
        if (navigator.handleLocalAction(action, false, component, group, dispatcher, pageContext)) {
            return;
        }
        if (complete()) {
            navigator.request(action, component, dispatcher, pageContext);
        }
    }

    /**
     * Shows the error state of each required input of the page that has no value (the widgets'
     * isEnabled shows it and returns false). Returns true when every required input has a value.
     */
    private boolean complete() {
        boolean complete = true;
        // Only the page's top-level components are checked, not their children.
        for (Component c : page.getContainer().components) {
            // Components without a widget are skipped.
            if (c.required && c.widget != null && TextUtils.isEmpty(RequestBuilder.valueOf(c))) {
                // &= rather than && so every empty required input shows its error, not only the
                // first.
                complete &= c.widget.isEnabled();
            }
        }
        return complete;
    }

    /**
     * Checks the options whose value the component's value names (several joined with ";"), the
     * values the widget sends: each by its index, which each widget's select call takes.
     */
    private static void preselect(BaseWidget widget, Component c) {
        // "a;c" gives [a, c]; an option is checked when its value equals one of them exactly.
        List<String> values = Arrays.asList(c.value.split(";"));
        int count = widget instanceof RadioChoiceView ? c.choices.size()
                : widget instanceof ChoiceField ? c.items.size() : c.options.size();
        for (int i = 0; i < count; i++) {
            String value = widget instanceof RadioChoiceView ? c.choices.get(i).value
                    : widget instanceof ChoiceField ? c.items.get(i).value : c.options.get(i).value;
            if (!values.contains(value)) {
                continue;
            }
            // The index goes as text: value "b" at index 1 selects "1".
            if (widget instanceof OptionGroup) {
                ((OptionGroup) widget).selectItem(String.valueOf(i), "0");
            } else if (widget instanceof OptionGroupView) {
                ((OptionGroupView) widget).selectOptionByValue(String.valueOf(i));
            } else if (widget instanceof RadioChoiceView) {
                ((RadioChoiceView) widget).selectByValue(String.valueOf(i));
            } else if (widget instanceof ChoiceField && c.type == 7) {
                ((ChoiceField) widget).checkItem(i);
            } else if (widget instanceof ChoiceField) {
                ((ChoiceField) widget).selectByValue(String.valueOf(i), "0");
            }
        }
    }

    private void select(String value, Component component) {
        // Ignored while building, so preselection neither overwrites the value nor runs an action.
        if (component != null && !building) {
            // Kept on the component, so valueOf falls back to it when the widget reports no
            // selection.
            component.value = value;
            run(component.action, component);
        }
    }

    @Override
    public void handleClick(BaseWidget widget) {
        handleAction(widget.getTagData());
    }

    @Override
    public void handleAction(Component component) {
        // With neither action nor actionId the component is treated as a link, and onLinkClick
        // still runs any action it finds.
        if (component != null && TextUtils.isEmpty(component.action) && TextUtils.isEmpty(component.actionId)) {
            onLinkClick(component);
        } else if (component != null) {
            run(actionOf(component), component);
        }
    }

    @Override
    public void onWidgetClick(BaseWidget widget) {
        handleClick(widget);
    }

    @Override
    public void onItemAction(Component component) {
        handleAction(component);
    }

    @Override
    public void onItemClick(BaseWidget widget) {
        handleClick(widget);
    }

    /**
     * A link opens in the device's browser; without one the component's action runs.
     */
    @Override
    public void onLinkClick(Component component) {
        if (component != null && TextUtils.isEmpty(component.link)) {
            // When action, actionId and link are all empty, run() does nothing.
            run(actionOf(component), component);
        } else if (component != null && component.enabled) {
            ShareIntents.openLink(context, component.link, this, component);
        }
    }

    // Check changes only: the value is read from the widget when the next request is built.
    @Override
    public void onStateChanged(BaseWidget widget) {
    }

    @Override
    public void onValueChanged(BaseWidget widget) {
    }

    @Override
    public void onOptionChecked(BaseWidget widget) {
    }

    @Override
    public void onCheckedStateChanged(BaseWidget widget) {
    }

    @Override
    public void onItemSelected(BaseWidget widget, String value, Component component) {
        select(value, component);
    }

    @Override
    public void onOptionSelected(BaseWidget widget, String value, Component component) {
        select(value, component);
    }

    @Override
    public void validate(boolean flag, Component component) {
        // no validation rules on the device yet
    }

    @Override
    public void performAction(String action, Component component) {
        run(action, component);
    }

    /**
     * Returns the action waiting for the result of that request code, or -1L when there is none.
     */
    public long getActionId(int requestCode) {
        Long actionId = actionIds.get(requestCode);
        return actionId != null ? actionId : -1L;
    }

    public void removeActionId(int requestCode) {
        actionIds.remove(requestCode);
    }

    public DeviceEventListener getDeviceEventListener() {
        return deviceEventListener;
    }

    public void setDeviceEventListener(DeviceEventListener listener) {
        deviceEventListener = listener;
    }

    /**
     * Shows the page shown before this one. Returns false when there is none (the key then goes
     * to the activity).
     */
    public boolean handleBack() {
        // False lets the activity handle the back key itself.
        if (history.isEmpty()) {
            return false;
        }
        // The popped page is shown without being pushed again, so repeated back walks down the
        // stack; its widgets are rebuilt from the components, which keep their values.
        display(history.pop());
        return true;
    }

    public void onMenuItemSelected(MenuItem item) {
        // Ids are the indexes prepareMenu gave; any other id is ignored.
        if (page != null && item.getItemId() >= 0 && item.getItemId() < page.menu.size()) {
            handleAction(page.menu.get(item.getItemId()));
        }
    }

    public void prepareMenu(Menu menu) {
        // Cleared first so no item of the previous page remains.
        menu.clear();
        for (int i = 0; page != null && i < page.menu.size(); i++) {
            // Id and order are both the index into page.menu.
            menu.add(Menu.NONE, i, i, page.menu.get(i).text);
        }
    }

    public BaseWidget getActiveWidget() {
        return activeWidget;
    }

    public PageConfig getConfig() {
        // The lambda reads page when called, so a PageConfig taken earlier follows the pages shown
        // later.
        return key -> page != null ? page.config.get(key) : null;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
