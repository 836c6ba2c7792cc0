/*
 * Holds two int ids, each assigned exactly once at class initialization.
 */
package app.resources.primary;

/**
 * Android resource ids.
 */
public final class ResourceIdsPrimary {

    static {
        firstId = 2131493054;
        secondId = 2131493062;
    }

    public static final int firstId;
    public static final int secondId;
}
