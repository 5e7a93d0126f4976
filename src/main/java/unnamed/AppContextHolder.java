package unnamed;

import android.app.Application;

/**
 * Holds the application for code that needs the app context.
 */
public class AppContextHolder {
    /**
     * Final, so the holder always gives the application it was built with.
     */
    public final Application application;

    public AppContextHolder(Application application) {
        this.application = application;
    }
}
