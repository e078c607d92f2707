/*
 * Holds one permission name as a constant in the nested permission class.
 */
package dev.invar;

public final class Manifest {

    public static final class permission {

        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
                "example.app.android.beta.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
