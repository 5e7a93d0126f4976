/*
 * Process-wide styler that applies a parsed attribute map to one UI component and then runs its
 * action. bind stores the collaborators, replaces the attribute map and calls applyAttributes.
 * applyAttributes finds the component by id, sets images, icons or chip states according to the
 * widget type, and ends with performAction. Every bind overwrites the shared fields, so
 * performAction sees only the latest binding.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evdelia.webaxn.ui.BaseWidget;
import com.evdelia.webaxn.ui.ChipWidget;
import com.evdelia.webaxn.ui.FieldWidget;
import com.evdelia.webaxn.ui.ImageContainer;
import com.evdelia.webaxn.ui.ImageItemView;
import com.evdelia.webaxn.utils.MiscUtils;

import java.util.HashMap;

public class WidgetStyler {

    /**
     * One instance per process; the first caller's Context is kept for all later calls.
     */
    private static WidgetStyler instance = null;
    private Component element;
    private ParentNode parent;
    private Navigator navigator;
    private ActionDispatcher actionDispatcher;
    private ComponentRegistry componentRegistry;
    private Context context;

    private HashMap<String,String> attributes;

    private WidgetStyler(Context context)
    {
        this.context = context;
    }

    public static WidgetStyler getInstance(Context context)
    {
        if(instance == null) {
            instance = new WidgetStyler(context);
        }
        return instance;
    }

    private void applyAttributes()
    {
        String id =  attributes.get("id");
        String resImage =  attributes.get("resimg");
        boolean startEnd = false;
        // Only the exact lowercase string "true" turns on startEnd, which is then passed to every
        // chip state change.
        if(!TextUtils.isEmpty(attributes.get("startEndIcon")) && attributes.get("startEndIcon").equals("true")){
            startEnd = true;
        }

        boolean isTransparent = false;
        if(!TextUtils.isEmpty(resImage)) {
            // Drops any extension, so "trans.png" becomes "trans", the name that marks a
            // transparent image.
            if(resImage.indexOf(".") != -1)
                resImage = resImage.substring(0, resImage.indexOf("."));

            if (resImage.equals("trans")) {
                isTransparent = true;
            }
        }

        // strip the surrounding "$" variable markers from the id
        if(!TextUtils.isEmpty(id) && id.startsWith("$")) {
            // For example, "$btn$" becomes "btn" and "$btn" also becomes "btn".
            id = id.substring(1, id.endsWith("$") ? id.length() - 1 : id.length());
        }

        // Looks the id up in the registry's component tree; if nothing is found, no styling
        // happens, but performAction still runs.
        Component component = componentRegistry.getComponentTree().findComponent(id, null);

        if(component != null) {
            BaseWidget widget = component.widget;
            if (widget != null) {
                ImageView imageView = null;
                if (widget instanceof ImageItemView) {
                    // Image widgets take the drawable for resimg directly; the transparency marker
                    // gets no special handling here.
                    imageView = ((ImageItemView) widget).getImageView();
                    imageView.setImageDrawable(MiscUtils.loadDrawable(this.context, resImage));
                } else if (widget instanceof ImageContainer) {
                    imageView = ((ImageContainer) widget).getImageView();
                    imageView.setImageDrawable(MiscUtils.loadDrawable(this.context, resImage));
                } else if (widget instanceof FieldWidget) {
                    FieldWidget fieldWidget = (FieldWidget) widget;
                    if (!TextUtils.isEmpty(resImage)) {
                        // Field widgets change only when resimg is set: the transparent marker
                        // calls setIcon with 5 and no drawable, and any other name calls it with 3
                        // and the loaded drawable.
                        if (isTransparent) {
                            fieldWidget.setIcon(5, null);
                        } else {
                            fieldWidget.setIcon(3, MiscUtils.loadDrawable(this.context, resImage));
                        }
                    }
                } else if(widget instanceof ChipWidget){
                    ChipWidget chipWidget = (ChipWidget) widget;
                    if(!TextUtils.isEmpty(resImage)){
                        if(isTransparent){
                            chipWidget.setIcon(5, null);
                        }
                        else {
                            chipWidget.setIcon(3, MiscUtils.loadDrawable(this.context, resImage));
                        }
                    }else{
                        // Without resimg, a chip takes its state from the first non-empty
                        // attribute in the order focus, filled, error, normal, startIcon, endIcon;
                        // for example, focus="true" together with filled="true" applies only
                        // focus.
                        if(!TextUtils.isEmpty(attributes.get("focus"))){
                            String value = attributes.get("focus");
                            // "true" selects the predefined state only when the component defines
                            // it; any other value, or "true" without that state, goes to setState
                            // as a raw string.
                            if(value.equalsIgnoreCase("true") && component.focusState!= null){
                                chipWidget.setState(Component.ComponentState.FOCUS, null,startEnd);
                            }else{
                                chipWidget.setState(null, value,startEnd);
                            }
                        }else if(!TextUtils.isEmpty(attributes.get("filled"))){
                            String value = attributes.get("filled");
                            if(value.equalsIgnoreCase("true") && component.filledState!= null ){
                                chipWidget.setState(Component.ComponentState.FILLED, null,startEnd);
                            }else{
                                chipWidget.setState(null, value,startEnd);
                            }
                        }else if(!TextUtils.isEmpty(attributes.get("error"))){
                            String value = attributes.get("error");
                            if(value.equalsIgnoreCase("true") && component.errorState!= null ){
                                chipWidget.setState(Component.ComponentState.ERROR, null,startEnd);
                            }else{
                                chipWidget.setState(null, value,startEnd);
                            }
                        }else if(!TextUtils.isEmpty(attributes.get("normal"))){
                            // normal resets the chip only for "true"; other values do nothing.
                            if(attributes.get("normal").equalsIgnoreCase("true")){
                                chipWidget.setState(null, null,startEnd);
                            }
                        }else if(!TextUtils.isEmpty(attributes.get("startIcon"))) {
                            // The icon is applied only if the chip allows it; the first boolean is
                            // set for startIcon and the second for endIcon.
                            if(chipWidget.canShowIcon()) {
                                chipWidget.applyIcon(true,false,attributes.get("startIcon"));
                            }
                        }else if(!TextUtils.isEmpty(attributes.get("endIcon"))) {
                            if(chipWidget.canShowIcon()) {
                                chipWidget.applyIcon(false,true,attributes.get("endIcon"));
                            }
                        }

                    }
                }
            }
        }

        // Runs after styling whether or not a component was found.
        performAction();
    }

    /**
     * Uses the element, parent, navigator, dispatcher, registry and attributes from the last bind,
     * so it must be called after bind.
     */
    public void performAction(){
        if(!TextUtils.isEmpty(attributes.get("action"))) {
            // A true result from tryNavigate ends the work here; otherwise the parsed action, if
            // it is not null, is dispatched, and the same string is still executed as navigation.
            if(!navigator.tryNavigate(attributes.get("action"), false, element, parent, actionDispatcher, componentRegistry)){
                Action action = MiscUtils.parseAction(attributes.get("action"), actionDispatcher.getCurrentContext());
                if (action != null) {
                    actionDispatcher.dispatch(action);
                }
                String containerName = null;
                // The container name comes from the element if there is one, else from the parent,
                // else it stays null.
                if(element != null){
                    containerName = element.name;
                }else if(parent != null){
                    containerName = parent.name;
                }
                int returnCode = navigator.executeNavigation(attributes.get("action"), false, false, actionDispatcher,false,false,containerName, componentRegistry);
                // Only a positive return code triggers notifyNavigated; zero or negative results
                // are silent.
                if(returnCode > 0){
                    navigator.notifyNavigated();
                }
            }
        }
    }

    public void bind(Component element, ParentNode parent, Navigator navigator, ActionDispatcher actionDispatcher, ComponentRegistry componentRegistry, String attributes){
        this.element = element;
        this.parent = parent;
        this.navigator = navigator;
        this.actionDispatcher = actionDispatcher;
        this.componentRegistry = componentRegistry;

        // The old map is cleared before being replaced, so any other holder of that map sees it
        // empty.
        if(this.attributes != null){
            this.attributes.clear();
        }

        this.attributes = MiscUtils.parseAttributes(attributes);

        applyAttributes();
    }
}
