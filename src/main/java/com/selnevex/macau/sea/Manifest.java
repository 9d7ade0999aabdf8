/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package com.selnevex.macau.sea;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selnevex.macau.sea.permission.C2D_MESSAGE";
    }
}
