package unnamed;

/**
 * Loads a page project from a local folder (launch modes other than 0, see
 * BaseWidget.initLoader).
 */
public class ProjectLoader {

    private String projectFolder;

    public void load(String projectFolder) {
        // Only remembers the folder; nothing is read here.
        this.projectFolder = projectFolder;
    }
}
