/*
 * Turns the result intent of a contact pick into a name, phone numbers and emails by querying the
 * contacts Data table for every row of the picked contact id. Each row adds to the lists according
 * to its MIME type; ContactDetailsManager then takes the first entry of each list.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the contact picked by the user (the contact URI in the result intent) from ContactsContract.
 */
public class ContactReader {

    /**
     * The lists are final and start empty, so a contact with no number or email gives empty lists
     * rather than null, which callers can check with isEmpty().
     */
    public static class ContactDetails {
        public String name;
        public final List<String> phoneNumbers = new ArrayList<>();
        public final List<String> emails = new ArrayList<>();
    }

    public static ContactDetails read(Context context, Intent data) {
        ContactDetails details = new ContactDetails();
        Uri uri = data.getData();
        // Without a contact URI no query runs and the caller gets details with a null name and
        // empty lists.
        if (uri == null) {
            return details;
        }
        // The last segment of a picked contact URI is the contact id.
        String[] projection = {Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1};
        String[] args = {uri.getLastPathSegment()};
        try (Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, projection,
                Data.CONTACT_ID + " = ?", args, null)) {
            // The resolver may return a null cursor; the loop then never runs and the empty
            // details are returned. Try-with-resources closes a non-null cursor on every exit.
            while (cursor != null && cursor.moveToNext()) {
                // Overwritten on every row, so the name ends as that of the last row read.
                details.name = cursor.getString(0);
                String mimeType = cursor.getString(1);
                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Numbers and emails keep the cursor's row order, which decides which one
                    // counts as first.
                    details.phoneNumbers.add(cursor.getString(2));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    details.emails.add(cursor.getString(2));
                }
            }
        }
        return details;
    }
}
