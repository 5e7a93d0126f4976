package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.evdelia.webaxn.utils.PageJob;

import java.util.List;

/**
 * "contact?target=..&name=..&email=..&action=..": the user picks a contact (request 2004) and its
 * first number goes into the target, its name and first email into the components named by
 * "name" and "email"; then the follow-up action runs.
 */
public class ContactDetailsManager extends PageJob {

    private static ContactDetailsManager instance;

    private ContactDetailsManager(Context context) {
        super(context);
    }

    public static synchronized ContactDetailsManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactDetailsManager(context);
        }
        return instance;
    }

    @Override
    protected void start(String name) {
        // The picker opens only once READ_CONTACTS is granted.
        if (granted(Manifest.permission.READ_CONTACTS, 3)) {
            startForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 2004);
        }
    }

    public void onContactRead(ContactReader.ContactDetails details) {
        // A list may be empty; first() then yields null, and that null is what gets stored.
        putValue(target(), first(details.phoneNumbers));
        putValue(find("name"), details.name);
        putValue(find("email"), first(details.emails));
        // The follow-up action runs after all three values are stored, so it sees them.
        runAction(params.get("action"), component);
    }

    private static String first(List<String> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        instance = null;
    }
}
