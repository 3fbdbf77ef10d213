package com.i2c.notifier.api;

/**
 * Stand-in for the notifier library's mail service. No mail server can be had here, so an admin
 * email is printed to standard error, marked as such.
 */
public class MailService {

	/**
	 * Marks an admin email on standard error.
	 */
	public static final String ADMIN_EMAIL = "ADMIN EMAIL:";

	/**
	 * Sends the message to the administrator.
	 * 
	 * @param a_strMessage
	 *            message body
	 */
	public void sendAdminEmail(String a_strMessage) {
		System.err.println(new StringBuffer(ADMIN_EMAIL).append(a_strMessage).toString());
	}
}
