package R;

/**
 * Holds a resource identifier.
 */
public abstract class ResourceIds {

    /**
     * Final, so the static block below is its only assignment.
     */
    public static final int resourceId;

    static {
        resourceId = 2131231412;
    }
}
