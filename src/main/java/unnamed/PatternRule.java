/*
 * Matching rule holding a key, value, index, category, name and optional regex; matches uses the
 * regex when one is set and otherwise needs exact equality with a field value.
 */
package unnamed;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternRule {
    private String key;
    private String value;
    private int index;
    private String category;
    private String name;
    private Pattern pattern;
    private boolean enabled = false;
    private boolean keyed = false;

    public PatternRule()
    {
        // -1 means no index and stays until setIndex parses a number.
        this.index = -1;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isKeyed() {
        return keyed;
    }

    public void setKey(String key) {
        // Drops the first character, whatever it is, and a trailing '$' if there is one, so
        // "$name$" becomes "name"; an empty or null key is stored as given, yet keyed still
        // becomes true.
        this.key = !TextUtils.isEmpty(key) ? key.substring(1, key.endsWith("$") ? key.length() - 1 : key.length()) : key;
        this.keyed = true;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setIndex(String index) {
        if(!TextUtils.isEmpty(index)){
            try {
                // Unparseable text is ignored and the earlier index stays in place.
                this.index = Integer.parseInt(index);
            }catch (NumberFormatException e){

            }
        }
    }

    public void setPattern(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean matches(String value,String fieldValue) {
        if(pattern != null){
            Matcher matcher = pattern.matcher(value);
            // find accepts a match anywhere in the value, not only a whole-string match.
            return matcher.find();
        }
        // Without a pattern, an empty or null field value never matches.
        return ((!TextUtils.isEmpty(fieldValue)) && value.equals(fieldValue));
    }
}
