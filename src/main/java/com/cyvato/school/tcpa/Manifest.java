/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.cyvato.school.tcpa;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyvato.school.tcpa.permission.C2D_MESSAGE";
    }
}
