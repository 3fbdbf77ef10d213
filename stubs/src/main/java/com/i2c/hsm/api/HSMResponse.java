package com.i2c.hsm.api;

/**
 * Stand-in for the HSM library's response: the response code and the value a generate call
 * returns.
 */
public class HSMResponse {

	/**
	 * Response code of a successful call.
	 */
	public static final String SUCCESS = "00";

	/**
	 * Response code of a failed verification.
	 */
	public static final String VERIFICATION_FAILED = "01";

	private String m_strResponseCode;

	private String m_strValue;

	/**
	 * @param a_strResponseCode
	 *            response code
	 * @param a_strValue
	 *            value generated, or null
	 */
	public HSMResponse(String a_strResponseCode, String a_strValue) {
		this.m_strResponseCode = a_strResponseCode;
		this.m_strValue = a_strValue;
	}

	/**
	 * @return the response code: "00" success, "01" a failed verification
	 */
	public String getResponseCode() {
		return m_strResponseCode;
	}

	/**
	 * @return the value a generate call returns: the CVV or CVC, or the PIN offset
	 */
	public String getValue() {
		return m_strValue;
	}
}
