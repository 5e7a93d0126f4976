/*
 * Flag source defining three boolean session flags for the measurement package, each defaulting to
 * true; isEnabled reports only the check-on-reset flag, and isSupported is always true.
 */
package unnamed;

public final class MeasurementSessionFlags implements FlagSource {

    public static final Flag sessionCheckOnResetFlag;
    public static final Flag sessionCheckOnStartupFlag;
    public static final Flag sessionStartBeforeViewFlag;

    static {
        // One factory scoped to the measurement package prefix creates all three flags during
        // class initialization, before any getter can read them.
        FlagFactory factory =
                new FlagFactory(FlagPrefix.forPackage("com.google.android.gms.measurement"))
                        .build();
        sessionCheckOnResetFlag = factory.createFlag("measurement.client.sessions.check_on_reset_and_enable2", true);
        sessionCheckOnStartupFlag = factory.createFlag("measurement.client.sessions.check_on_startup", true);
        sessionStartBeforeViewFlag = factory.createFlag("measurement.client.sessions.start_session_before_view_screen", true);
    }

    @Override
    public final boolean isEnabled() {
        return (Boolean) sessionCheckOnResetFlag.get();
    }

    @Override
    public final boolean isSupported() {
        return true;
    }
}
