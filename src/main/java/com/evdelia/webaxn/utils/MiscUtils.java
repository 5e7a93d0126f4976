package com.evdelia.webaxn.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;

import com.evdelia.webaxn.ui.BaseWidget;
import com.google.android.material.chip.Chip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.Action;
import unnamed.AppPreferences;
import unnamed.Component;
import unnamed.Navigator;
import unnamed.PageView;
import unnamed.ParentNode;
import unnamed.VariableStore;

/**
 * Static helpers shared by the activity, the widgets and the network code, plus the app-wide
 * state they read and write.
 */
public class MiscUtils {

    /**
     * App-wide state in static fields. init resets the lifecycle flags, resetSession the
     * per-session values, and release the navigator and the pending permission flag.
     */
    public static Activity activity;
    public static boolean activityDestroyed;
    public static Dialog alertDialog;
    public static Dialog progressDialog;
    public static boolean appInBackground;
    // the page engine CropActivity works for
    public static Navigator currentNavigator;
    // a deep link arriving on a shown page runs its action only while this is true
    public static boolean deepLinkEnabled = true;
    public static String deepLinkParams;
    public static boolean hasDeepLinkParams;
    public static boolean externalActivityRunning;
    // appended to the next POST by NetworkQueue, then cleared
    public static String extraQuery;
    public static boolean extraQueryDisabled;
    public static String pendingPage;
    public static boolean permissionRequestPending;
    public static boolean permissionRequested;
    public static String schemeName;
    public static boolean sessionRestarted;
    public static boolean skipResumeCheck;

    // where saveValue keeps values for resolveVariables
    private static final String VALUES_PREFS = "page_values";
    /**
     * Matches "$name$", where name is one or more characters other than '$'. "$$" has no name, so
     * it stays as written.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$([^$]+)\\$");

    public static void init(Context context) {
        activityDestroyed = false;
        appInBackground = false;
        externalActivityRunning = false;
        sessionRestarted = false;
    }

    public static void release(Context context) {
        currentNavigator = null;
        permissionRequestPending = false;
    }

    public static void resetSession() {
        extraQuery = null;
        deepLinkParams = null;
        hasDeepLinkParams = false;
        pendingPage = null;
    }

    /**
     * True when the layout is mirrored (right-to-left locale): widgets then swap left and right.
     */
    public static boolean isRightToLeft() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Shows the localized message stored under messageKey as a toast.
     */
    public static void showMessage(Context context, String messageKey) {
        String message = AppPreferences.getInstance(context).getLocalizedMessage(messageKey);
        // A missing or empty message shows nothing.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Explains in a dialog why a permission is needed; context must be an Activity.
     */
    public static void showPermissionRationale(Context context, String messageKey) {
        String message = AppPreferences.getInstance(context).getLocalizedMessage(messageKey);
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // The shown dialog replaces any earlier one held in alertDialog. The OK button only closes
        // it.
        alertDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * flag is not read. Without a notification manager nothing is cancelled.
     */
    public static void cancelNotification(Context context, int id, boolean flag) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    /**
     * Builds the action for an action string "path" or "path?k=v&...": its path is the part
     * before '?'. Never null, so callers may read path directly.
     */
    public static Action parseAction(String action, Vector<Action> actions) {
        // Only path is set; the query and actions are not read. "load?id=3" gives path "load", and
        // a null action gives an Action with no path.
        Action result = new Action();
        if (action != null) {
            int q = action.indexOf('?');
            result.path = q == -1 ? action : action.substring(0, q);
        }
        return result;
    }

    public static Action createAction(String action, Vector<Action> actions) {
        return parseAction(action, actions);
    }

    /**
     * Attributes, params and queries are all parsed alike by splitPairs.
     */
    public static HashMap<String, String> parseAttributes(String attributes) {
        return splitPairs(attributes);
    }

    public static HashMap<String, String> parseParams(String params) {
        return splitPairs(params);
    }

    public static HashMap<String, String> parseQuery(String query) {
        return splitPairs(query);
    }

    /**
     * "name?k=v&k2=v2" or "k=v&k2=v2" to a map of k -> v. A leading "name?" is dropped when the
     * '?' comes before the first '='. Values are kept as written (not URI-decoded); parts without
     * '=' are skipped.
     */
    private static HashMap<String, String> splitPairs(String text) {
        HashMap<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(text)) {
            return map;
        }
        // "load?a=1&b=2" gives {a=1, b=2}. In "a=x?y" the '=' comes first, so nothing is dropped
        // and the result is {a="x?y"}.
        int q = text.indexOf('?');
        int eq = text.indexOf('=');
        if (q != -1 && (eq == -1 || q < eq)) {
            text = text.substring(q + 1);
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            // i > 0 skips parts with an empty key such as "=v". The value is everything after the
            // first '=', so "a=b=c" gives a="b=c". A repeated key keeps its last value.
            if (i > 0) {
                map.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return map;
    }

    /**
     * Replaces each "$name$" in text with the variable of that name of the page shown in pageView,
     * else the value saved under name by saveValue; unknown names are left as they are.
     */
    public static String resolveVariables(Context context, VariableStore variables, String text,
                                          boolean a, boolean b, PageView pageView) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A variable of the shown page wins over a saved value of the same name.
            ParentNode page = pageView != null ? pageView.pageContext.getCurrentPage() : null;
            String value = page != null ? page.variables.get(m.group(1)) : null;
            if (value == null) {
                value = context.getSharedPreferences(VALUES_PREFS, Context.MODE_PRIVATE)
                        .getString(m.group(1), null);
            }
            // quoteReplacement makes '$' and '\' inside a value literal instead of group
            // references. An unresolved match is put back unchanged.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static void saveValue(Context context, String pageName, String key, String value,
                                 Navigator navigator, boolean a, boolean b) {
        // Saved under key alone: pageName, navigator and the flags are not read, so one key holds
        // one value for every page. apply writes in the background, but later reads in this
        // process already see the value.
        context.getSharedPreferences(VALUES_PREFS, Context.MODE_PRIVATE).edit()
                .putString(key, value).apply();
    }

    public static String getCurrentDateTime() {
        // Uses a 12-hour clock with an AM/PM marker. Month names and the marker follow the default
        // locale.
        return new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault()).format(new Date());
    }

    /**
     * The folder under the app's files directory, ending with a separator. Only type 2 (internal
     * files) is used.
     */
    public static String getDirectory(Context context, int type, String folder) {
        // type is not read, and the folder is not created here. For folder "images" the result is
        // the files directory path followed by "/images/".
        return new File(context.getFilesDir(), folder).getAbsolutePath() + File.separator;
    }

    public static String getStoragePath(Context context, int type, String folder) {
        return getDirectory(context, type, folder);
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * A null path throws here, unlike isFileExists.
     */
    public static boolean isValidFile(String path) {
        File file = new File(path);
        return file.isFile() && file.canRead();
    }

    /**
     * The file as UTF-8 text, or null if it cannot be read.
     */
    public static String readFileContent(String path) {
        File file = new File(path);
        // The buffer is sized from the length at this moment. A file that shrinks meanwhile stops
        // early at end of stream, and one that grows is read only up to this size.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked for, hence the loop.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Writes the bitmap as JPEG; returns the file, or null if there is no bitmap or writing fails.
     */
    public static File saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG quality. An existing file at that path is
            // overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Draws the view into a new bitmap; null for a view that has not been laid out.
     */
    public static Bitmap captureBitmap(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 keeps transparency at 4 bytes per pixel. For example, 1080×1920 takes about
        // 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The picked image scaled to a 48dp square icon.
     */
    public static Bitmap createIconImage(Context context, Bitmap bitmap) {
        // 48dp in pixels at the screen density, for example 144 px at density 3.0. A non-square
        // source is stretched to a square.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /**
     * The drawable resource of that name, or null if the app has none.
     */
    public static Drawable loadDrawable(Context context, String name) {
        int id = getDrawableId(context, name);
        // getIdentifier returns 0 when there is no such resource.
        return id != 0 ? context.getDrawable(id) : null;
    }

    public static int getDrawableId(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Lays the drawable resource named mask over the drawable; null when there is no such
     * resource, so callers keep their drawable. key names the image being masked.
     */
    public static Drawable applyMask(Context context, String key, String mask, Drawable drawable) {
        Drawable maskDrawable = loadDrawable(context, mask);
        // Also null when there is no drawable to mask.
        if (maskDrawable == null || drawable == null) {
            return null;
        }
        // Layers are drawn in array order, so the mask lies on top.
        return new LayerDrawable(new Drawable[]{drawable, maskDrawable});
    }

    public static Drawable createBackground(Component.ShapeSpec shape, int color) {
        return createShapeDrawable(shape, color);
    }

    public static Drawable createShapeDrawable(Component.ShapeSpec shape, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // shape is not read; the result is a filled rectangle.
        drawable.setColor(BaseWidget.fixAlpha(color));
        return drawable;
    }

    /**
     * An outlined shape: a stroke of the colour, no fill.
     */
    public static Drawable createStrokedShapeDrawable(Component.ShapeSpec shape, int color, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The fill is transparent so only the outline shows. strokeWidth is in pixels.
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(strokeWidth, BaseWidget.fixAlpha(color));
        return drawable;
    }

    public static Drawable createGradientDrawable(Component.GradientSpec gradient, int color) {
        GradientDrawable drawable = new GradientDrawable();
        // gradient is not read; this gives a solid fill of the colour.
        drawable.setColor(BaseWidget.fixAlpha(color));
        return drawable;
    }

    /**
     * pressed while the view is pressed, normal otherwise.
     */
    public static Drawable createStateDrawable(Context context, Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so normal must be added after pressed.
        if (pressed != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        }
        if (normal != null) {
            drawable.addState(new int[]{}, normal);
        }
        return drawable;
    }

    /**
     * stateColor for state, otherColor for otherState (-1: any other state).
     */
    public static ColorStateList createColorStateList(int state, int stateColor, int otherState, int otherColor) {
        // The same first-match rule applies: the catch-all empty set must come second, or it would
        // hide stateColor.
        int[] other = otherState == -1 ? new int[]{} : new int[]{otherState};
        return new ColorStateList(new int[][]{new int[]{state}, other}, new int[]{stateColor, otherColor});
    }

    public static ColorStateList createStateColorList(int state, int stateColor, int otherState, int otherColor) {
        return createColorStateList(state, stateColor, otherState, otherColor);
    }

    public static ColorStateList getColorStateList(String colors) {
        return parseColors(colors);
    }

    public static ColorStateList parseColorList(String colors) {
        return parseColors(colors);
    }

    public static ColorStateList parseColorStateList(String colors) {
        return parseColors(colors);
    }

    public static ColorStateList toColorStateList(String colors) {
        return parseColors(colors);
    }

    /**
     * "#RRGGBB" (or "#AARRGGBB") for every state, or "checked,other" for a checked colour and a
     * colour for all other states. Null when empty or not a colour.
     */
    private static ColorStateList parseColors(String colors) {
        if (TextUtils.isEmpty(colors)) {
            return null;
        }
        try {
            // "#FF0000,#888888" gives red when checked and grey otherwise. Parts after the second
            // are ignored, and a colour parseColor rejects gives null.
            String[] parts = colors.split(",");
            if (parts.length == 1) {
                return ColorStateList.valueOf(Color.parseColor(parts[0].trim()));
            }
            return createColorStateList(android.R.attr.state_checked, Color.parseColor(parts[0].trim()),
                    -1, Color.parseColor(parts[1].trim()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isLightColor(int color) {
        // Luminance runs from 0 (black) to 1 (white). Pure red is about 0.21, so it counts as
        // dark.
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    /**
     * The colour's luminance as a grey of the same alpha.
     */
    public static int toGrayScale(int color) {
        // The weights sum to 1. Pure red gives 0.299 × 255 = 76.2, truncated to grey 76.
        int gray = (int) (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color));
        return Color.argb(Color.alpha(color), gray, gray, gray);
    }

    /**
     * Index into ImageView.ScaleType in android:scaleType order (0 matrix, 1 fitXY, 2 fitStart,
     * 3 fitCenter, 4 fitEnd, 5 center, 6 centerCrop, 7 centerInside); FIT_CENTER otherwise.
     */
    public static ImageView.ScaleType toScaleType(int scaleType) {
        // values() follows the enum's declaration order, which the indices in the comment above
        // use.
        ImageView.ScaleType[] types = ImageView.ScaleType.values();
        return scaleType >= 0 && scaleType < types.length ? types[scaleType] : ImageView.ScaleType.FIT_CENTER;
    }

    public static void applyShape(Chip chip, Component.ShapeSpec shape) {
        // ShapeSpec carries no corner geometry yet; the chip keeps its default shape.
    }

    public static void applyAppearance(Chip chip, Component.ShapeSpec appearance) {
        // ShapeSpec carries no corner geometry yet; the chip keeps its default shape.
    }

    /**
     * Implemented by the page; widgets report clicks, changes and selections through it.
     */
    public interface PageListener {

        void handleClick(BaseWidget widget);

        void handleAction(Component component);

        void onWidgetClick(BaseWidget widget);

        void onItemAction(Component component);

        void onItemClick(BaseWidget widget);

        void onLinkClick(Component component);

        void onStateChanged(BaseWidget widget);

        void onValueChanged(BaseWidget widget);

        void onOptionChecked(BaseWidget widget);

        void onCheckedStateChanged(BaseWidget widget);

        void onItemSelected(BaseWidget widget, String value, Component component);

        void onOptionSelected(BaseWidget widget, String value, Component component);

        void validate(boolean flag, Component component);

        void performAction(String action, Component component);
    }

    /**
     * Told whether the permission requested last was granted.
     */
    public interface PermissionCallback {

        void onResult(boolean granted);
    }

    /**
     * Given the callback to call from onRequestPermissionsResult before a permission is requested.
     */
    public interface PermissionCallbackListener {

        void setPermissionCallback(PermissionCallback callback);
    }

    public interface PermissionListener {

        void onPermissionResult(boolean granted);
    }
}
