package unnamed;

import android.content.Context;

/**
 * A named value stored in the app's SharedPreferences file named after the flag's prefix; the
 * default applies when nothing of the default's type is stored there.
 */
public class Flag<T> {
    private static volatile Context appContext;

    private final FlagPrefix prefix;
    private final String name;
    private final T defaultValue;

    Flag(FlagPrefix prefix, String name, T defaultValue) {
        this.prefix = prefix;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * Gives the flags the context whose stored values they read. Until it is called every flag
     * returns its default.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    public T get() {
        // The field is read once into a local, so the null check and the read use the same
        // context.
        Context context = appContext;
        if (context == null) {
            return defaultValue;
        }
        // The whole map is read so that a stored value of any type can be checked before it is
        // cast.
        Object stored = context.getSharedPreferences(prefix.name, Context.MODE_PRIVATE).getAll().get(name);
        // A missing value or one of another type gives the default. For example, a String stored
        // under a Boolean flag's name gives the default.
        return defaultValue.getClass().isInstance(stored) ? (T) stored : defaultValue;
    }
}
