/*
 * Holds one id set at class load, so it is not a compile-time constant.
 */
package app.resources.quaternary;

/**
 * Android resource id.
 */
public final class ResourceIdsQuaternaryH {

    static {
        firstId = 2131886481;
    }

    public static final int firstId;
}
