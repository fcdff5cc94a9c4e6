/*
 * Holds compile-time logging switches: the three category flags are all false, and LOG_LEVEL is
 * fixed at LOG_LEVEL_NONE, the lowest of four levels.
 */
package com.valvotec.main;

public class Config {

	// Logs
    public static final boolean ERROR_LOGS_ENABLED = false;
    public static final boolean INFO_LOGS_ENABLED = false;
    public static final boolean WARNING_LOGS_ENABLED = false;
    private static final int LOG_LEVEL_NONE = 0;
    private static final int LOG_LEVEL_ERROR = 1;
    private static final int LOG_LEVEL_WARNING = 2;
    private static final int LOG_LEVEL_INFO = 3;
    private static final int LOG_LEVEL = LOG_LEVEL_NONE;
    
    
    

}
