package coil.base;

/**
 * R class for the Coil module, containing resource IDs used within the application.
 */
public final class R {

    /**
     * Private constructor to prevent instantiation of the R class.
     */
    private R() {
        // Utility class; do not instantiate.
    }

    /**
     * ID resources for the Coil module.
     */
    public static final class id {

        // Resource ID for the Coil image request manager view.
        public static int coil_request_manager = 2131296409;

        // Private constructor to prevent instantiation of the id class.
        private id() {
            // Utility class; do not instantiate.
        }
    }
}
