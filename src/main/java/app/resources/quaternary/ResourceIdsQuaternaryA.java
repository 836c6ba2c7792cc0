/*
 * Holds three int ids; a static block assigns each once when the class loads.
 */
package app.resources.quaternary;

/**
 * Android resource ids.
 */
public final class ResourceIdsQuaternaryA {

    static {
        firstId = 2130968630;
        secondId = 2130969199;
        thirdId = 2130969453;
    }

    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;
}
