/*
 * Holds one int id, assigned once when the class initializes.
 */
package app.resources.quaternary;

/**
 * Android resource id.
 */
public final class ResourceIdsQuaternaryB {

    static {
        firstId = 2131100315;
    }

    public static final int firstId;
}
