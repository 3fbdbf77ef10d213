package com.i2c.logger.api;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Stand-in for the logging library: one java.util.logging logger whose records go to a log file
 * in the folder that {@link Constants#LOG_FILE_PATH} names.
 */
public class CommonUtilities {

	/**
	 * Name of the log file in the log folder.
	 */
	public static final String LOG_FILE_NAME = "hsm.log";

	private static final Logger m_objLogger = Logger.getLogger("com.i2c.logger");

	/**
	 * Folder the current file handler writes into.
	 */
	private static String m_strLogFilePath;

	/**
	 * Returns the logger, first moving its file to the folder {@link Constants#LOG_FILE_PATH}
	 * names when that has changed.
	 * 
	 * @return the logger
	 */
	public static synchronized Logger getLogger() {
		if (Constants.LOG_FILE_PATH != null && !Constants.LOG_FILE_PATH.equals(m_strLogFilePath)) {
			m_strLogFilePath = Constants.LOG_FILE_PATH;
			for (Handler handler : m_objLogger.getHandlers()) {
				m_objLogger.removeHandler(handler);
				handler.close();
			}
			try {
				FileHandler handler = new FileHandler(m_strLogFilePath + LOG_FILE_NAME, true);
				handler.setFormatter(new SimpleFormatter());
				m_objLogger.addHandler(handler);
				m_objLogger.setUseParentHandlers(false);
				m_objLogger.setLevel(Level.ALL);
			} catch (IOException a_ex) {
				a_ex.printStackTrace();
			}
		}
		return m_objLogger;
	}
}
