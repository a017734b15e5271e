/*
 * Holds the display device ids used to split play log entries by display, and the root directory
 * for reporting files.
 */
package com.sollario.smilplayer.reporting;

import java.io.File;

public class ReportingCommon {
    public static final String STR_DISPLAY_DEV_0 = "display:0";
    public static final String STR_DISPLAY_DEV_1 = "display:1";
    public static final String JARVIS_REPORTING_DIR = File.separator + "data" + File.separator +
            "jarvis" + File.separator + "reporting";
}
