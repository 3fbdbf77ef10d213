package com.i2c.logger.api;

/**
 * Stand-in for the logging library's constants: the log folder and the level names that
 * {@link LogLevel} turns into java.util.logging levels.
 */
public class Constants {

	/**
	 * Folder that {@link CommonUtilities#getLogger()} writes the log file into, once it is set.
	 */
	public static String LOG_FILE_PATH;

	/**
	 * Name of the log folder made under the caller's log path.
	 */
	public static final String LOG_FILE_FOLDER = "hsm_logs";

	/**
	 * Informational messages.
	 */
	public static final String LOG_INFO = "INFO";

	/**
	 * Configuration messages.
	 */
	public static final String LOG_CONFIG = "CONFIG";

	/**
	 * Warnings.
	 */
	public static final String LOG_WARNING = "WARNING";
}
