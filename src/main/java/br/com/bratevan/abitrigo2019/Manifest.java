/*
 * Exposes one constant: the package's C2D_MESSAGE permission name.
 */
package br.com.bratevan.abitrigo2019;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.bratevan.abitrigo2019.permission.C2D_MESSAGE";
    }
}
