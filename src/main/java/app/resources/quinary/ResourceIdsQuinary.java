/*
 * Holds two ids set in a static block, so neither works as a switch case label.
 */
package app.resources.quinary;

/**
 * Android resource ids.
 */
public final class ResourceIdsQuinary {

    static {
        firstId = 2131296823;
        secondId = 2131296964;
    }

    public static final int firstId;
    public static final int secondId;
}
