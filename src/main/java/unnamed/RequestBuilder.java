package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.CompoundButton;

import com.evdelia.webaxn.ui.BaseWidget;
import com.evdelia.webaxn.ui.ChipWidget;
import com.evdelia.webaxn.ui.ChoiceField;
import com.evdelia.webaxn.ui.FieldWidget;
import com.evdelia.webaxn.ui.OptionGroup;
import com.evdelia.webaxn.ui.OptionGroupView;
import com.evdelia.webaxn.ui.RadioChoiceView;
import com.evdelia.webaxn.utils.MiscUtils;
import com.evdelia.webaxn.utils.NetworkRequest;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Builds the WBXML body of a request:
 * {@code <request action path session><param name value/>...<field id value/>...</request>}.
 * The action and path come from the request's hwAction and actionPath, the params from the
 * action's ?query, the fields from the input widgets of the page whose context (a
 * ComponentRegistry) is passed as extra.
 */
public class RequestBuilder {

    private final NetworkRequest request;
    /**
     * Only a ComponentRegistry adds fields; any other object is ignored.
     */
    private final Object extra;
    private final Context context;

    public RequestBuilder(NetworkRequest request, Object extra, Context context) {
        this.request = request;
        this.extra = extra;
        this.context = context;
    }

    /**
     * Returns the body to send, or null when there is nothing to send (the caller then skips the
     * request).
     */
    public byte[] build(Object session) {
        String action = request.hwAction;
        // Without an hwAction there is no body and the request is skipped.
        if (TextUtils.isEmpty(action)) {
            return null;
        }
        // The action name is the action's path; the path attribute defaults to it when actionPath
        // is null.
        String name = MiscUtils.parseAction(action, null).path;
        WbxmlDocument.Element root = new WbxmlDocument.Element("request")
                .set("action", name)
                .set("path", request.actionPath != null ? request.actionPath : name);
        // The session attribute is present only when a session is given, as its toString().
        if (session != null) {
            root.set("session", session.toString());
        }
        // Params come only from an action with a '?' query.
        if (action.indexOf('?') != -1) {
            // "$name$" in a value: a value the page saved (MiscUtils.saveValue), e.g. a picked file name
            for (Map.Entry<String, String> param : MiscUtils.parseQuery(action).entrySet()) {
                root.add(new WbxmlDocument.Element("param").set("name", param.getKey())
                        .set("value", MiscUtils.resolveVariables(context, null, param.getValue(), false, false, null)));
            }
        }
        if (MiscUtils.hasDeepLinkParams) {
            // the ?parameters of the deep link that started this action ("&" + encoded query), once
            for (Map.Entry<String, String> param : MiscUtils.parseQuery(Uri.decode(MiscUtils.deepLinkParams.substring(1))).entrySet()) {
                // Deep link values are sent as decoded, without the $name$ resolution the action's
                // params get.
                root.add(new WbxmlDocument.Element("param").set("name", param.getKey()).set("value", param.getValue()));
            }
            // Both fields are static, so after this no RequestBuilder sends the deep link params
            // again.
            MiscUtils.hasDeepLinkParams = false;
            MiscUtils.deepLinkParams = null;
        }
        // Fields are added only when extra is a registry that has a current page.
        if (extra instanceof ComponentRegistry && ((ComponentRegistry) extra).getCurrentPage() != null) {
            addFields(root, ((ComponentRegistry) extra).getCurrentPage().components);
        }
        return WbxmlDocument.encode(root);
    }

    private static void addFields(WbxmlDocument.Element root, List<? extends Component> components) {
        // Parent before children, through every level of nesting.
        for (Component component : components) {
            String value = valueOf(component);
            // Components without an id or without a value (non-input widgets) are skipped; an
            // empty string is still sent.
            if (component.id != null && value != null) {
                root.add(new WbxmlDocument.Element("field").set("id", component.id).set("value", value));
            }
            addFields(root, component.children);
        }
    }

    /**
     * The current value of an input widget; for a selection widget with nothing selected, the
     * value the page kept from its last selection (Component.value). Null for other widgets.
     */
    static String valueOf(Component component) {
        BaseWidget widget = component.widget;
        String value;
        if (widget instanceof FieldWidget) {
            // Text widgets return their value directly, even null, with no fallback to
            // component.value.
            return ((FieldWidget) widget).getValue();
        } else if (widget instanceof ChipWidget) {
            return ((ChipWidget) widget).getValue();
        } else if (widget instanceof OptionGroup) {
            value = ((OptionGroup) widget).getSelectedValue();
        } else if (widget instanceof OptionGroupView) {
            value = ((OptionGroupView) widget).getSelectedValue();
        } else if (widget instanceof RadioChoiceView) {
            value = ((RadioChoiceView) widget).getSelectedValue();
        } else if (widget instanceof ChoiceField) {
            value = checkedValues((ChoiceField) widget, component);
        } else {
            return null;
        }
        // Selection widgets with nothing selected fall back to the value kept from their last
        // selection.
        return value != null ? value : component.value;
    }

    /**
     * The checked items' values (or labels) joined with ";", as ChoiceField.getCheckedValues
     * does for chips; switches and check buttons are in item order.
     */
    private static String checkedValues(ChoiceField field, Component component) {
        if (component.type == 7) {
            return field.getCheckedValues();
        }
        List<? extends CompoundButton> buttons = field.isSwitchMode() ? field.getSwitches() : field.getCheckBoxes();
        StringJoiner values = new StringJoiner(";");
        // Bounded by both lists: with 3 boxes and 2 items only the first two are read.
        for (int i = 0; i < buttons.size() && i < component.items.size(); i++) {
            if (buttons.get(i).isChecked()) {
                ChoiceItem item = component.items.get(i);
                // An empty value falls back to the label: items "a" and (value "", label "Other"),
                // both checked, give "a;Other".
                values.add(!TextUtils.isEmpty(item.value) ? item.value : item.label);
            }
        }
        // Nothing checked gives null, so valueOf falls back to component.value.
        return values.length() > 0 ? values.toString() : null;
    }
}
