package com.sollario.common;

/**
 * The values the OTA service takes in the qbic_ota_* settings; the first of each is the default.
 */
public class OtaDefines {
    /** How the firmware at the action URL is fetched. */
    public static final String[] VALUES_METHOD = new String[]{"GET", "PUT"};
    /** Whether the update may go to a lower version than the installed one. */
    public static final String[] VALUES_UPDATEMINUS = new String[]{"false", "true"};
}
