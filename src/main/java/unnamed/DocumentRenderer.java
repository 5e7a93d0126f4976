package unnamed;

import android.content.Context;
import android.graphics.Color;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

/**
 * Renders a WbxmlDocument into the pages of an ActionDispatcher. The flag is true when the pages
 * are shown on screen and false for an off-screen render (home widget updates).
 *
 * A page element holds var, data, config and menu elements and one element per component, named after
 * the widget kind. Attributes fill the public fields of the same name (String, int, long, float,
 * boolean, "#RRGGBB" colours into int fields, OPAQUE values into byte[] fields); a child element
 * named like an object field fills a new instance of that field's type, one named like a Vector
 * field appends a new element. A document that does not fit throws IllegalArgumentException.
 */
public class DocumentRenderer {

    private final Context context;

    /**
     * The navigator and the display flag tell where the pages go; rendering is the same for both.
     */
    public DocumentRenderer(Navigator navigator, Context context, boolean display) {
        this.context = context;
    }

    public void render(WbxmlDocument document, ActionDispatcher dispatcher) {
        WbxmlDocument.Element root = document.getRoot();
        // The root must be named "document"; children other than "page" are ignored.
        if (root == null || !"document".equals(root.name)) {
            throw new IllegalArgumentException("not a page document");
        }
        for (WbxmlDocument.Element element : root.children) {
            if ("page".equals(element.name)) {
                dispatcher.addPage(page(element));
            }
        }
    }

    private Page page(WbxmlDocument.Element element) {
        ParentNode node = new ParentNode();
        node.id = element.attributes.get("id");
        // Without a name attribute the name falls back to the id, which may itself be null.
        node.name = element.attributes.getOrDefault("name", node.id);
        Page page = new Page(node, element.attributes.get("title"));
        for (WbxmlDocument.Element child : element.children) {
            switch (child.name) {
                case "var":
                    node.variables.put(child.attributes.get("name"), child.attributes.get("value"));
                    break;
                case "data":
                    node.dataMap.put(child.attributes.get("name"), child.attributes.get("value"));
                    break;
                case "config":
                    ConfigEntry entry = fill(new ConfigEntry(), child);
                    page.config.put(entry.key, entry);
                    break;
                case "menu":
                    page.menu.add(fill(new Component(), child));
                    break;
                default:
                    Component component = new Component();
                    component.kind = child.name;
                    component.density = context.getResources().getDisplayMetrics().density;
                    node.components.add(fill(component, child));
                    // bitmaps decoded from bytes are cached under these keys: bytes the page
                    // gave no key get one of their own
                    component.imageKey = keyOf(component.imageKey, component.imageData);
                    component.backgroundKey = keyOf(component.backgroundKey, component.backgroundData);
                    component.backgroundImageKey = keyOf(component.backgroundImageKey, component.backgroundImageData);
            }
        }
        return page;
    }

    private static String keyOf(String key, byte[] data) {
        // Example: 3 bytes give "bytes:3:" followed by their array hash; equal contents share a
        // key and so a cached bitmap.
        return key != null || data == null ? key : "bytes:" + data.length + ":" + Arrays.hashCode(data);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fill(T target, WbxmlDocument.Element element) {
        try {
            for (Map.Entry<String, String> attribute : element.attributes.entrySet()) {
                set(target, attribute.getKey(), attribute.getValue(), null);
            }
            // Data entries are applied after attributes, so an OPAQUE value overrides an attribute
            // of the same name; fields that are not byte[] get its UTF-8 text.
            for (Map.Entry<String, byte[]> data : element.data.entrySet()) {
                set(target, data.getKey(), new String(data.getValue(), StandardCharsets.UTF_8), data.getValue());
            }
            for (WbxmlDocument.Element child : element.children) {
                // A child with no matching field is skipped together with its whole subtree.
                Field field = field(target, child.name);
                if (field == null) {
                    continue;
                }
                if (field.getType() == Vector.class) {
                    // Works only for a field declared as Vector with a type argument; a raw Vector
                    // throws ClassCastException, reported as IllegalArgumentException.
                    Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    ((Vector<Object>) field.get(target)).add(fill(type.getDeclaredConstructor().newInstance(), child));
                } else {
                    // Replaces any existing object, so defaults such as the initial bgColor or
                    // textFormat are dropped.
                    field.set(target, fill(field.getType().getDeclaredConstructor().newInstance(), child));
                }
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("cannot fill " + element.name, e);
        }
        return target;
    }

    /**
     * Unknown names are skipped. Setting a field X also sets a boolean field "XSet" if there is
     * one (TextFormat.colorSet, WidgetStyle.backgroundColorSet).
     */
    private static void set(Object target, String name, String value, byte[] data)
            throws IllegalAccessException {
        Field field = field(target, name);
        if (field == null) {
            return;
        }
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(target, value);
        } else if (type == byte[].class) {
            // An attribute given as text becomes its UTF-8 bytes.
            field.set(target, data != null ? data : value.getBytes(StandardCharsets.UTF_8));
        } else if (type == int.class) {
            // Example: "#FF0000" parses as a colour, "0x10" as 16 and "-5" as -5; a long outside
            // the int range keeps only its low 32 bits. An unparsable value throws
            // NumberFormatException, which is itself an IllegalArgumentException.
            field.setInt(target, value.startsWith("#") ? Color.parseColor(value) : (int) (long) Long.decode(value));
        } else if (type == long.class) {
            field.setLong(target, Long.decode(value));
        } else if (type == float.class) {
            field.setFloat(target, Float.parseFloat(value));
        } else if (type == boolean.class) {
            // Anything but "true", in any case, reads as false.
            field.setBoolean(target, Boolean.parseBoolean(value));
        } else {
            // Other field types are left untouched and get no "XSet" flag.
            return;
        }
        // Example: setting color also sets colorSet to true.
        Field flag = field(target, name + "Set");
        if (flag != null && flag.getType() == boolean.class) {
            flag.setBoolean(target, true);
        }
    }

    private static Field field(Object target, String name) {
        try {
            Field field = target.getClass().getField(name);
            int modifiers = field.getModifiers();
            // Static and final fields are never written; getField finds public fields only,
            // inherited ones included.
            return Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
