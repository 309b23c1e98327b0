package constants;

/**
 * Holds a resource identifier.
 */
public abstract class ResourceConstants {

    /**
     * Final, so the static block below sets it exactly once.
     */
    public static final int resourceId;

    static {
        resourceId = 2131231415;
    }
}
