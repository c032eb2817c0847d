/*
 * Holds the fully qualified name of one app permission as a string constant.
 */
package online.mivarel.business;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "online.mivarel.international.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
