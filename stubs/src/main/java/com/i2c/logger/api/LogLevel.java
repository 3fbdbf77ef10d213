package com.i2c.logger.api;

import java.util.logging.Level;

/**
 * Stand-in for the logging library's level look-up.
 */
public class LogLevel {

	/**
	 * @param a_strLevel
	 *            one of the level names in {@link Constants}
	 * @return the java.util.logging level of that name
	 */
	public static Level getLevel(String a_strLevel) {
		return Level.parse(a_strLevel);
	}
}
