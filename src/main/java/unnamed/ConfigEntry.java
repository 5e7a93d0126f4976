/*
 * Mutable configuration record with public fields; enabled starts false.
 */
package unnamed;

public class ConfigEntry {

    public boolean enabled = false;
    public String key;
    public String value;
    public boolean readOnly;
    public boolean hidden;
    public String action;

    public String getAction() {
        return action;
    }
}
