package unnamed;

import android.content.Context;

/**
 * Keeps the details of the contact last picked by the user.
 */
public class ContactDetailsManager {

    private static ContactDetailsManager instance;

    private final Context context;
    private ContactReader.ContactDetails details;

    private ContactDetailsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ContactDetailsManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactDetailsManager(context);
        }
        return instance;
    }

    public void onContactRead(ContactReader.ContactDetails details) {
        this.details = details;
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        details = null;
        instance = null;
    }
}
