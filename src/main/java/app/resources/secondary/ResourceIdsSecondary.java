/*
 * Holds one int id, fixed when the class first initializes.
 */
package app.resources.secondary;

/**
 * Android resource id.
 */
public final class ResourceIdsSecondary {

    static {
        firstId = 2131886453;
    }

    public static final int firstId;
}
