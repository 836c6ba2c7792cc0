/*
 * Holds one int id; its value is assigned once at class initialization.
 */
package app.resources.tertiary;

/**
 * Android resource id.
 */
public final class ResourceIdsTertiary {

    static {
        firstId = 2131297002;
    }

    public static final int firstId;
}
