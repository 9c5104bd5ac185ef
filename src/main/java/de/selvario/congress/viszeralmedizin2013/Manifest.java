/*
 * Holds the app's own C2D_MESSAGE permission name as a string constant.
 */
package de.selvario.congress.viszeralmedizin2013;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.selvario.congress.viszeralmedizin2013.permission.C2D_MESSAGE";
    }
}
