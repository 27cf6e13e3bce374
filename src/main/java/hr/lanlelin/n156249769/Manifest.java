/*
 * Exposes this app's C2D_MESSAGE permission name as a string constant.
 */
package hr.lanlelin.n156249769;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="hr.lanlelin.n156249769.permission.C2D_MESSAGE";
    }
}
