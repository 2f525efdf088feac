/*
 * Holds this package's permission name for receiving MiPush messages.
 */
package com.brivilio.SchoolFantasy;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE="com.brivilio.SchoolFantasy.permission.MIPUSH_RECEIVE";
    }
}
