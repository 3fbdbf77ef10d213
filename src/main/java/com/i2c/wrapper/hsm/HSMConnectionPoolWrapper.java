package com.i2c.wrapper.hsm;

import com.i2c.hsm.api.HSMResponse;
import com.i2c.logger.api.CommonUtilities;
import com.i2c.logger.api.Constants;
import com.i2c.logger.api.LogLevel;
import com.i2c.notifier.api.MailService;
import com.i2c.services.hsm.HSMPool;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * <p>
 * This Class is responsible for getting the HSM service by using HSM pool
 * set.
 * </p>
 */
public class HSMConnectionPoolWrapper {

	/**
	 * This parameter variable is responsible to hold ip of the machine.
	 */
	private static String hostIp;

	/**
	 * Flag telling whether the configuration file information has been read.
	 */
	private static boolean m_bFlag;

	/**
	 * This flag represent the HSM pool whether its idle or being used by other
	 * thread.
	 */
	private boolean m_bIsWaiting;

	/**
	 * This parameter is responsible for holding the pause time before checking
	 * again whether the HSM service is available or not.
	 */
	private int m_iPausTime;

	/**
	 * This object contain the array information of the HSMPool that had
	 * initiated directly read from configeration file.
	 */
	private static ConfigurePoolSet[]  m_objCnfHSMPool;

	/**
	 * This object holds the HSM connection pool set with which decryption
	 * happen.
	 */
	private HSMPool m_objHSMPool;

	/**
	 * This object is responsible for loading the properties set information of
	 * Wrapper Ini file.
	 */
	private static Properties prop;

	/**
	 * Maximum number of tries to pause and retry when no connection is
	 * available, taken from the pool set.
	 */
	private int maxWaitingTries;

	/**
	 * Remaining number of tries of the call running on each thread. It starts
	 * at maxWaitingTries and is refilled when the call succeeds or gives up.
	 */
	private final ThreadLocal<Integer> m_objWaitingTriesLeft = ThreadLocal
			.withInitial(() -> maxWaitingTries);




	/**
	 * This constructor in initialize the HSM Connection POOl WRapper Class.
	 * 
	 * @param a_iHSMId
	 *            poolset which is needed
	 *            
	 */
	public HSMConnectionPoolWrapper(int a_iHSMId) throws Exception {
		// The configuring constructor must have run first, because the id is looked up in the
		// static pool sets it built. An id with no pool set gives "Wrong HSM ID".
		if((m_objHSMPool = getPoolset(a_iHSMId))==null){
			throw new Exception("Wrong HSM ID");
		}
	}
	
	
	
	

	/**
	 * This Constructor is responsible for preparing the log folder and
	 * initializing the pool sets given in the configuration file.
	 * 
	 * @param a_strLogFilePath
	 *            Log file path for loging details
	 * @param a_strConfFilePath
	 *            configuration file path
	 *            
	 */
	public HSMConnectionPoolWrapper(String a_strLogFilePath, String a_strConfFilePath)throws Exception {
			// This constructor writes static fields and Constants.LOG_FILE_PATH. Building a second
			// one replaces the host IP, properties and pool sets for every wrapper in the JVM. The
			// local address is looked up first so that admin emails sent during initialize can
			// name the machine.
			InetAddress inAddress = InetAddress.getLocalHost();
			hostIp = inAddress.getHostAddress();
			Constants.LOG_FILE_PATH = a_strLogFilePath;
			// The separator is added only when missing, so the path always ends in one. For
			// example, "/data" and "/data/" both become "/data/" + LOG_FILE_FOLDER + "/" where the
			// separator is '/'.
			if (a_strLogFilePath.endsWith(File.separatorChar + "")) {
				Constants.LOG_FILE_PATH = a_strLogFilePath
						+ Constants.LOG_FILE_FOLDER + File.separatorChar;
			} else {
				Constants.LOG_FILE_PATH = a_strLogFilePath + File.separatorChar
						+ Constants.LOG_FILE_FOLDER + File.separatorChar;
			}
			// The folder is created before initialize passes LOG_FILE_PATH to each HSMPool. A
			// failed mkdirs is not reported.
			File logFile = new File(Constants.LOG_FILE_PATH);
			if (!logFile.exists()) {
				logFile.mkdirs();
			}

			// In the first pass the when the wrapper object is just been
			// initialized the
			// method is not waiting
			// to set the value we putting the value to false. and then
			// initiating the following
			// attributed value.
			m_bIsWaiting = false;

			// in the first pass the contractor of this object we are going to
			// reset our static flag that
			// is responsible for either configration file information are been
			// read or not.
			m_bFlag = false;

			// here we initialize the HSM object and read all the configration
			// information from the property file.
			// if there is a problem reading the configuration file. we are
			// going to throw the exception back to user.
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_INFO), "Initialing pool set");
			// initialize returns false when the file cannot be read, a required key is missing or
			// invalid, or no pool set could be built.
			if (!initialize(a_strConfFilePath)) {
				throw new Exception("Unable to initialize any HSM connection pool set.");
			}
			CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_CONFIG), "Poolset has been initilized successfully");
	}
		
		
		
		
	

	/**
	 * This methods is response for decrypting the cipher data.
	 * 
	 * @param a_strCipherData
	 *            cipher data.
	 * @param i_keyIndex
	 *            key index.
	 * @return clear data.
	 * 
	 *          
	 */
	public String doDecrypt(String a_strCipherData, int i_keyIndex) throws Exception {
		String str_decData = null;
		
		// The cipher data is masked before logging, and only its last four characters appear.
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in do encrypt method for data#").append(maskValue(a_strCipherData)).append("and keyIndex").append(i_keyIndex).toString());
		
		// doing the decryption and storing the result into a temporaray
		// clear data variable.
		str_decData = m_objHSMPool.doDecrypt(a_strCipherData, i_keyIndex);
		
		// A null result from the pool means no HSM connection was free. Each call, on its own
		// thread, has up to maxWaitingTries tries, refilled when it succeeds or gives up. With a
		// budget of 0, the first null result sends the alert and throws without pausing.
		if (str_decData == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n ").append(" to Decrypt")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for ")
										.append(maskValue(a_strCipherData)).append(
												" to Decrypt").toString());
				// Giving up refills the tries for the next call on this thread.
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			// Each retry recurses, so the stack grows by one frame per try, up to the configured
			// maximum. The result of pausRequest is not consulted; the retry follows either way.
			return doDecrypt(a_strCipherData,i_keyIndex);

		}
		m_objWaitingTriesLeft.remove();
		return str_decData;
	}
	/**
	 * this method decrypt the data and return the cleardata.
	 * 
	 * @param a_strCipherData
	 *            cipher data.
	 * @return clear data.
	 * 
	 *          
	 */
	public String doDecrypt(String a_strCipherData) throws Exception {
		String str_decData = null;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in do decrypt method for data#").append(maskValue(a_strCipherData)).toString());
		
		// doing the decryption and storing the result into a temporaray
		// clear data variable.
		str_decData = m_objHSMPool.doDecrypt(a_strCipherData);
		
		// Same null-means-busy rule and retry budget per call as doDecrypt(String, int).
		if (str_decData == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n ").append(" to Decrypt")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for ")
										.append(maskValue(a_strCipherData)).append(
												" to Decrypt").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return doDecrypt(a_strCipherData);

		}
		m_objWaitingTriesLeft.remove();
		return str_decData;
	}

	/**
	 * Do encryption of the data.
	 * 
	 * @param a_strData
	 *            clear data.
	 * @param i_keyIndex
	 *            key index.
	 * @return cipher data
	 * 
	 */
	public String doEncrypt(String a_strData,int i_keyIndex) throws Exception {
		String str_encData = null;
		
		// Only the key index is logged; the clear data never reaches the log.
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in do encrypt method for keyIndex").append(i_keyIndex).toString());
		
		// doing the encryption and storing the result into a temporaray
		// cipher data variable.
		str_encData = m_objHSMPool.doEncrypt(a_strData,i_keyIndex);
		
		// Same null-means-busy rule and retry budget per call as the decrypt methods; a budget
		// of 0 throws on the first null result.
		if (str_encData == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n ").append(" to Encrypt")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit")
										.append(
												" to Encrypt").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return doEncrypt(a_strData,i_keyIndex);

		}
		m_objWaitingTriesLeft.remove();
		return str_encData;
		
	}
	
	/**
	 * Do encryption of the data.
	 * 
	 * @param a_strData
	 *            clear data.
	 * @return cipher data
	 * 
	 */
	public String doEncrypt(String a_strData) throws Exception {
		String str_encData = null;
		
		// Nothing from the clear data is logged here.
		CommonUtilities.getLogger().log(
															LogLevel.getLevel(Constants.LOG_INFO),
															"in do encrypt method");
		
		// doing the encryption and storing the result into a temporaray
		// cipher data variable.
		str_encData = m_objHSMPool.doEncrypt(a_strData);
		
		// Same null-means-busy rule and retry budget per call as doEncrypt(String, int).
		if (str_encData == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n ").append(" to Encrypt")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit")
										.append(
												" to Encrypt").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return doEncrypt(a_strData);

		}
		m_objWaitingTriesLeft.remove();
		return str_encData;
	}

	/**
	 * This routine is responsible for generating the cvc1.
	 * 
	 * @param a_iCVKIndex
	 *            Index of zone encryption key(CVK)
	 * @param a_strCardNo
	 *            Card number unencrypted.
	 * @param a_strExpiryDate
	 *            card expiry date in YYMM format.
	 * @param a_strServiceCode
	 *            3 digit service code.
	 * @return object of HSMResponse
	 * 
	 */
	public HSMResponse generateCVC(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode) throws Exception {
		HSMResponse obj_response;
		
		// Card numbers are masked to their last four characters in every log line of this method.
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in generate CVC method for card#")
						.append(maskValue(a_strCardNo)).toString());
		
		obj_response = m_objHSMPool.generateCVC(a_iCVKIndex, a_strCardNo,
				a_strExpiryDate, a_strServiceCode);
		
		// A null response means no connection was free. It is retried with the same budget per
		// call as the decrypt methods, and each try adds one recursive call.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n").append(" to generateCVC")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(a_strCardNo)).append(
												" to generateCVC").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return generateCVC(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for generating the cvc2.
	 * 
	 * @param a_iCVKIndex
	 *            Index of zone encryption key(CVK)
	 * @param a_strCardNo
	 *            Card number unencrypted.
	 * @param a_strExpiryDate
	 *            card expiry date in YYMM format.
	 * @param a_strServiceCode
	 *            3 digit service code.
	 * @return object of HSMResponse
	 *          
	 */
	public HSMResponse generateCVC2(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode) throws Exception {
		HSMResponse obj_response;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in generate CVC2 method for card#")
						.append(maskValue(a_strCardNo)).toString());
		
		obj_response = m_objHSMPool.generateCVC2(a_iCVKIndex, a_strCardNo,
				a_strExpiryDate, a_strServiceCode);
		
		// Same retry rule as generateCVC: null means busy, and each call has its own
		// budget.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n").append(
								" to generateCVC2").toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(a_strCardNo)).append(
												" to generateCVC2").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return generateCVC2(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for generating the cvv1.
	 * 
	 * @param a_iCVKIndex
	 *            Index of zone encryption key(CVK)
	 * @param a_strCardNo
	 *            Card number unencrypted.
	 * @param a_strExpiryDate
	 *            card expiry date in YYMM format.
	 * @param a_strServiceCode
	 *            3 digit service code.
	 * @return object of HSMResponse
	 *          
	 */
	public HSMResponse generateCVV(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode) throws Exception {
		HSMResponse obj_response;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in generate CVV method for card#")
						.append(maskValue(a_strCardNo)).toString());
		
		obj_response = m_objHSMPool.generateCVV(a_iCVKIndex, a_strCardNo,
				a_strExpiryDate, a_strServiceCode);
		
		// Same retry rule as generateCVC: null means busy, and each call has its own
		// budget.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request  on the following machine\n\t IP: ")
						.append(hostIp).append("\n").append(" to generateCVV")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(a_strCardNo)).append(
												" to generateCVV").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return generateCVV(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for generating the cvv2.
	 * 
	 * @param a_iCVKIndex
	 *            Index of zone encryption key(CVK)
	 * @param a_strCardNo
	 *            Card number unencrypted.
	 * @param a_strExpiryDate
	 *            card expiry date in YYMM format.
	 * @param a_strServiceCode
	 *            3 digit service code.
	 * @return object of HSMResponse
	 * 
	 */
	public HSMResponse generateCVV2(int a_iCVKIndex, String a_strCardNo,
			String a_strExpiryDate, String a_strServiceCode) throws Exception {
		HSMResponse obj_response;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in generate CVV2 method for card#")
						.append(maskValue(a_strCardNo)).toString());
		
		obj_response = m_objHSMPool.generateCVV2(a_iCVKIndex, a_strCardNo,
				a_strExpiryDate, a_strServiceCode);
		
		// Same retry rule as generateCVC: null means busy, and each call has its own
		// budget.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n ").append(
								" to generateCVV2").toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(a_strCardNo)).append(
												" to generateCVV2").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return generateCVV2(a_iCVKIndex, a_strCardNo, a_strExpiryDate,
					a_strServiceCode);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for generating the offset for the PIN.
	 * 
	 * @param a_strCardNo
	 *            Card number unencrypted.
	 * @param a_strPIN
	 *            PIN encrypted under ZPK.
	 * @param a_iPINLen
	 *            Length of the PIN.
	 * @param a_iPVKIndex
	 *            Index of PVK stored in key file.
	 * @return object of HSMResponse
	 */
	public HSMResponse generatePIN(String a_strCardNo, String a_strPIN,
			int a_iPINLen, int a_iPVKIndex) throws Exception {
		HSMResponse obj_response = null;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in generate pin method for card# ")
						.append(maskValue(a_strCardNo)).toString());
		
		obj_response = m_objHSMPool.generatePIN(a_strCardNo, a_strPIN,
				a_iPINLen, a_iPVKIndex);
		
		// Same retry rule as generateCVC. The alert and log name the operation generatePINOffset
		// rather than the method name.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n").append(
								" to generatePINOffset").toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(a_strCardNo)).append(
												" to generatePINOffset")
										.toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return generatePIN(a_strCardNo, a_strPIN, a_iPINLen, a_iPVKIndex);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * Returns the given value for logging with all but its last four
	 * characters replaced by '*'.
	 * 
	 * @param value
	 *            value to be logged
	 * @return masked value
	 */
	private static String maskValue(String value) {
		// For example, "1234567890123456" becomes "************3456". Values of four characters or
		// fewer come back as "****", so neither a short value nor its length reaches the log. Null
		// stays null.
		if (value == null) {
			return null;
		}
		int len = value.length();
		if (len <= 4) {
			return "****";
		}
		StringBuffer masked = new StringBuffer();
		for (int i = 0; i < len - 4; i++) {
			masked.append('*');
		}
		return masked.append(value.substring(len - 4)).toString();
	}

	/**
	 * This is responsible for returning the configured poolset for the given
	 * HSM id, and taking over its pause time and maximum waiting tries.
	 * 
	 * @param a_iHSMId
	 *            id of the poolset (starting from 1)
	 * @return object of HSMPool, or null if the id does not match
	 * 
	 */
	private HSMPool getPoolset(int a_iHSMId) {
		// Pool set ids start at 1, and slot i of the static array holds the set built for id i +
		// 1. An id below 1 or above no_of_pool_set, or the id of a slot left empty by a failed
		// pool build, returns null. Calling this before the configuring constructor has run fails
		// on the null array.
		if (a_iHSMId < 1 || a_iHSMId > m_objCnfHSMPool.length
				|| m_objCnfHSMPool[a_iHSMId - 1] == null) {
			return null;
		}
		if (a_iHSMId == m_objCnfHSMPool[a_iHSMId - 1].getHSMId()) {
			// Copying the pool set's settings also sets the maximum tries that each call on this
			// wrapper starts with, so a call to reInitialize takes them over again.
			m_iPausTime = m_objCnfHSMPool[a_iHSMId - 1].getPausTime();
			maxWaitingTries = m_objCnfHSMPool[a_iHSMId - 1]
					.getmaxWaitingTries();
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_CONFIG),
					new StringBuffer().append(
							"Request is for the poll set# ").append(a_iHSMId)
							.toString());
			return m_objCnfHSMPool[a_iHSMId - 1].getHSMPool();
		}
		return null;

	}

	/**
	 * this method is responsible for getting the value for the specific key of
	 * properties.
	 * 
	 * @param keyName
	 * @return
	 * 
	 */
	private String getValue(String keyName) {
		String message;
		char ch;
		// prop is null until loadPoolSetInformation has run. Until then, every call sends another
		// admin email.
		if (prop == null) {
			message = new StringBuffer().append(
					"\nProperty file object is null on the following machine\n\t IP: ")
					.append(hostIp).append("\n").toString();
			MailService obj_mail = new MailService();
			obj_mail.sendAdminEmail(message);
			return null;
		}
		if (prop.getProperty(keyName) != null) {
			// Keys containing "pool_file_" hold file paths and skip the numeric check. Every other
			// key must be digits only after trimming, which also rejects a minus sign. Each
			// rejection sends an admin email and returns null. An empty value passes the digit
			// loop, and Integer.parseInt below then throws NumberFormatException.
			if (keyName.indexOf("pool_file_") == -1) {
				for (int i = 0; i < prop.getProperty(keyName).trim().length(); i++) {
					ch = prop.getProperty(keyName).trim().charAt(i);
					if (!Character.isDigit(ch)) {
						message = new StringBuffer(
								"\nInvalid Property file key value on the following machine\n\t IP: ")
								.append(hostIp)
								.append("\n\t 1- Key Name = ").append(keyName)
								.append("\n\tKey Value = ").append(
										prop.getProperty(keyName)).append(
										"\n Value should be Positive Numeric")
								.toString();
						MailService obj_mail = new MailService();
						obj_mail.sendAdminEmail(message);
						return null;
					}
				}
				if (Integer.parseInt(prop.getProperty(keyName).trim()) < 0) {
					message = new StringBuffer(
							"\nInvalid Property file key value on the following machine\n\t IP: ")
							.append(hostIp).append("\n\t 1- Key Name = ")
							.append(keyName).append("\n\tKey Value = ").append(
									prop.getProperty(keyName)).append(
									"\n Value should be Positive Numeric")
							.toString();
					MailService obj_mail = new MailService();
					obj_mail.sendAdminEmail(message);
					return null;
				}
			}
		} else if (prop.getProperty(keyName) == null) {

			message = new StringBuffer().append(
					"\nInvalid Property file key value on the following machine\n\t IP: ")
					.append(hostIp).append("\n\t 1- Key Name = ").append(
							keyName).append("\n\tKey Value = ").append(
							prop.getProperty(keyName)).append(
							"\n Value should be Positive Numaric").toString();
			MailService obj_mail = new MailService();
			obj_mail.sendAdminEmail(message);
			return null;
		}
		// Values come back trimmed, so spaces around paths and numbers are dropped.
		return prop.getProperty(keyName).trim();
	}

	/**
	 * This method is responsible for loading the configuration information from
	 * the configuration file and initilizing the pool set.
	 * 
	 * @param a_strConfFilePath
	 *            configuration file path
	 * @return boolean: flag wether there is an error or not.
	 */
	private boolean initialize(String a_strConfFilePath) {
		int i_noPoolSet;
		int maxWaitingTries;
		int i_hsmId;
		boolean b_flag = false;
		String poolsetFilePaths;
		String poolsetPauseTime;

		// first we read the configration information how many
		// component we have to initiate.
		if (!loadPoolSetInformation(a_strConfFilePath)) {
			// A file that cannot be read has already been reported by email; false here makes the
			// constructor throw.
			return false;
		}
		i_noPoolSet = 1;
		maxWaitingTries = 1;
		if (getValue("no_of_pool_set") != null) {
			// This value is parsed outside any try block. A digits-only value too large for an int
			// makes Integer.parseInt throw NumberFormatException out of the constructor.
			i_noPoolSet = Integer.parseInt(getValue("no_of_pool_set"));
		} else {
			// getValue has already emailed the reason; false here makes the constructor throw.
			return false;
		}

		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_CONFIG),
				new StringBuffer().append("No of pool set ").append(i_noPoolSet)
						.toString());

		// With no_of_pool_set equal to 0 the array is empty and the loop never runs, so initialize
		// returns false and the constructor throws.
		m_objCnfHSMPool = new ConfigurePoolSet[i_noPoolSet];

		// One max_con_waiting_tries value is shared by every pool set, while each set gets its own
		// con_waiting_time_N.
		if (getValue("max_con_waiting_tries") != null) {
			maxWaitingTries = Integer
					.parseInt(getValue("max_con_waiting_tries"));
		} else {
			return false;
		}
		poolsetFilePaths = "";
		poolsetPauseTime = "";
		// Pool sets are configured with keys numbered from 1, such as pool_file_1 and
		// con_waiting_time_1. A missing or invalid key stops the whole load and returns false. An
		// exception while building one pool is only printed and leaves that slot null. The result
		// is therefore true as long as at least one pool set was built.
		for (int i = 0; i < i_noPoolSet; i++) {
			try {
				i_hsmId = i + 1;
				// Each pool set needs both its file and its waiting time. Either one missing
				// abandons all pool sets, including those already built.
				if (getValue("pool_file_" + (i + 1)) == null
						|| getValue("con_waiting_time_" + (i + 1)) == null) {
					return false;
				}

				m_objCnfHSMPool[i] = new ConfigurePoolSet(i_hsmId,
						new HSMPool(Constants.LOG_FILE_PATH,
								getValue("pool_file_" + (i + 1))), Integer
								.parseInt(getValue("con_waiting_time_"
										+ (i + 1))), maxWaitingTries);

				// if we get our hsm pool fine then flag will be set to
				// true and we
				// can go ahead.
				b_flag = true;
				poolsetFilePaths = poolsetFilePaths + "\n "
						+ getValue("pool_file_" + (i + 1));
				poolsetPauseTime = poolsetPauseTime + "\n "
						+ getValue("con_waiting_time_" + (i + 1));

			}// end try block
			catch (Exception a_ex) {
				// Only the stack trace is printed; b_flag keeps any earlier success, and the loop
				// goes on to the next pool set.
				a_ex.printStackTrace();
			}
		}
		String logMessage = new StringBuffer().append(
				"\n #################Configuration file setting of wrapper.ini##################\n No of poolSet: ").append(
				i_noPoolSet).append("\n Poolset configuration file paths: ")
				.append(poolsetFilePaths).append(
						"\n Poolset waiting time on connection not found: ")
				.append(poolsetPauseTime).append(
						"\n Maximum tries on to getconnection when connection not found: ")
				.append(maxWaitingTries).append(
						"\n ############################################################################")
				.toString();
		CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_INFO),
				logMessage);
		// True means at least one pool set was built, not that all of them were.
		return b_flag;
	}

	/**
	 * this method is responsible for loading the HSM pool set information from
	 * the properties file.
	 * 
	 * @param a_strFilePath
	 *            : properties file path from where the information need to
	 *            load.
	 * @return boolean: flgag verity wheter we get the information or not.
	 * 
	 */
	private boolean loadPoolSetInformation(String a_strFilePath) {
		try (FileInputStream input = new FileInputStream(a_strFilePath)) {
			// prop is replaced before loading, so a failed load leaves an empty or partly filled
			// set rather than the previous one. Initialize then stops because this method returns
			// false.
			prop = new Properties();
			prop.load(input);
			return true;
		} catch (Exception e) {
			System.out
					.println("Exception in loading configuration informationn -->"
							+ e);
			e.printStackTrace();
			String message = new StringBuffer()
					.append(
							"\nException in loading the configuratoin file setting  on the following machine\n\t IP: ")
					.append(hostIp).append("\n\n ").append(e.getMessage())
					.toString();
			// Load failures are reported by admin email and a false result; they are not thrown to
			// the caller.
			MailService obj_mail = new MailService();
			obj_mail.sendAdminEmail(message);
			return false;
		}
	}

	/**
	 * this is the main thread that is used fro testing.
	 * 
	 * @param args
	 *            : no argument has passed to main method.
	 *           
	 */
	public static void main(String[] args) {
		HSMConnectionPoolWrapper obj_conWr;

		try {
			// The configuring constructor runs first because the id constructor reads the static
			// pool sets it builds.
			obj_conWr = new HSMConnectionPoolWrapper("c:\\mcp", "/wrapper.ini");
			obj_conWr = new HSMConnectionPoolWrapper(1);
			obj_conWr = new HSMConnectionPoolWrapper(1);

			// Verify PIN
			HSMResponse res = obj_conWr.verifyPIN("4027031000000014",
					"47997AF07417EE4C", "8001", 13, 4, 1);

			System.out.println("Response Code: " + res.getResponseCode());

		}// end try block
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}// end main method.

	
	/**
	 * When the server is busy. and the HSM Conenction flag is waiting. then
	 * method goes in pause state for the specific time. The pause time is
	 * taken from m_iPausTime.
	 * 
	 * @return boolean
	 * 
	 */
	private boolean pausRequest() {
		try {
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"pausing object --->");
			// The try is counted before sleeping, so an interrupted or failed pause still uses up
			// one try. This keeps the recursive retries in the calling methods bounded by the
			// configured maximum.
			m_objWaitingTriesLeft.set(m_objWaitingTriesLeft.get() - 1);
			// Thread.sleep takes milliseconds, so the pause time taken from the pool set is read
			// in milliseconds.
			Thread.sleep(m_iPausTime);
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					"after pausing object --->");
			return true;
		} catch (InterruptedException a_ex) {
			// The interrupt is kept for the caller, so the tries left end without pausing.
			Thread.currentThread().interrupt();
			a_ex.printStackTrace();
			CommonUtilities
					.getLogger()
					.log(
							LogLevel.getLevel(Constants.LOG_WARNING),
							new StringBuffer().append(
									"exception is pause --->").append(a_ex)
									.toString());
			return false;
		} catch (Exception a_ex) {
			a_ex.printStackTrace();
			CommonUtilities.getLogger().log(
					LogLevel.getLevel(Constants.LOG_INFO),
					new StringBuffer().append("exception is pause --->")
							.append(a_ex).toString());
			return false;
		}
	}

	public boolean reInitialize(String a_strCnfgFile, int poolSetId,
			boolean saveStatus) throws Exception {
		// getPoolset also takes over the pool set's pause time and maximum tries again.
		if((m_objHSMPool = getPoolset(poolSetId))==null){
			throw new Exception("Wrong HSM ID for initializing");
		}
		// The same pool object is written back to its slot in both branches; only the returned
		// flag differs.
		if (!m_objHSMPool.reInitialize(a_strCnfgFile, saveStatus)) {
			m_objCnfHSMPool[poolSetId - 1].setHSMPool(m_objHSMPool);
			return false;
		} else {
			m_objCnfHSMPool[poolSetId - 1].setHSMPool(m_objHSMPool);
			return true;
		}
	}

	/**
	 * This routine is responsible for verifying that an incoming PIN or PIN
	 * block does in fact match the expected value, given the PAN and IWK.
	 * 
	 * @param pan
	 *            Card number unencrypted.
	 * @param pinUnderIWK
	 *            PIN under Intermediate Working Key.
	 * @param iwk
	 *            Intermediate Working Key that PIN Encrypted under.
	 * @param pinKeyIndex
	 *            storing index of PVK in LMK.
	 * @param pinLength
	 *            PIN Pad Length.
	 * @return HSMResponse object.
	 *         
	 */
	public HSMResponse verifyPINBlock(String pan, String pinUnderIWK,
			String iwk, int pinKeyIndex, int pinLength) throws Exception {
		HSMResponse obj_response = null;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in verify PIN method for card#")
						.append(maskValue(pan)).toString());
		
		obj_response = m_objHSMPool.verifyPINBlock(pan, pinUnderIWK, iwk,
				pinKeyIndex, pinLength);
		
		// Same retry rule as the other HSM calls: null means busy, and each call has its own
		// budget.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n ").append(
								" to verifyPINBlock").toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(pan)).append(
												" to verifyPINBlock")
										.toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return verifyPINBlock(pan, pinUnderIWK, iwk, pinKeyIndex, pinLength);
		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for verifying that an PIN is valid,
	 * considering it has been encrypted under ZaK and a danger of intrusion
	 * exists.
	 * 
	 * @param cardNumber
	 *            Card Number unencrypted.
	 * @param pinUnderZaK
	 *            PIN Encrypted under ZaK.
	 * @param offsetValue
	 *            value for caclulation of PIN offset.
	 * @param pvkIndexInHSM
	 *            HSM storing index of PVK in LMK.
	 * @param pinLength
	 *            PIN Pad Length.
	 * @return HSMResponse object.
	 *         
	 */
	public HSMResponse verifyPIN(String cardNumber, String pinUnderZaK,
			String offsetValue, int pvkIndexInHSM, int pinLength)
			throws Exception {
		HSMResponse obj_response = null;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in verify PIN method for card#")
						.append(maskValue(cardNumber)).toString());
		
		obj_response = m_objHSMPool.verifyPIN(cardNumber, pinUnderZaK,
				offsetValue, pvkIndexInHSM, pinLength);
		
		// Same retry rule as the other HSM calls: null means busy, and each call has its own
		// budget.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request  on the following machine\n\t IP: ")
						.append(hostIp).append("\n").append(" to verifyPIN")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(cardNumber)).append(
												" to verifyPIN").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return verifyPIN(cardNumber, pinUnderZaK, offsetValue,
					pvkIndexInHSM, pinLength);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for verifying a PIN against its offset,
	 * using the given PPK index.
	 * 
	 * @param cardNumber
	 *            Card Number unencrypted.
	 * @param encryptedPIN
	 *            encrypted PIN.
	 * @param offsetValue
	 *            value for caclulation of PIN offset.
	 * @param pvkIndexInHSM
	 *            HSM storing index of PVK in LMK.
	 * @param pinLength
	 *            PIN Pad Length.
	 * @param ppkIndex
	 *            PPK Index in HSM.
	 * @return HSMResponse object.
	 *         
	 */
	public HSMResponse verifyPIN(String cardNumber, String encryptedPIN,
			String offsetValue, int pvkIndexInHSM, int pinLength, int ppkIndex)
			throws Exception {
		HSMResponse obj_response = null;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in verify PIN method for card#")
						.append(maskValue(cardNumber)).toString());
		
		obj_response = m_objHSMPool.verifyPIN(cardNumber, encryptedPIN,
				offsetValue, pvkIndexInHSM, pinLength, ppkIndex);
		
		// Same retry rule as the other HSM calls; the alert text does not tell this overload apart
		// from the other verifyPIN methods.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request  on the following machine\n\t IP: ")
						.append(hostIp).append("\n").append(" to verifyPIN")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(cardNumber)).append(
												" to verifyPIN").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return verifyPIN(cardNumber, encryptedPIN, offsetValue,
					pvkIndexInHSM, pinLength, ppkIndex);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for verifying a PIN against its offset,
	 * using the given Intermediate Working Key.
	 * 
	 * @param cardNumber
	 *            Card Number unencrypted.
	 * @param encryptedPIN
	 *            encrypted PIN.
	 * @param offsetValue
	 *            value for caclulation of PIN offset.
	 * @param pvkIndexInHSM
	 *            HSM storing index of PVK in LMK.
	 * @param pinLength
	 *            PIN Pad Length.
	 * @param iwk
	 *            Intermediate Working Key.
	 * @return HSMResponse object.
	 *         
	 */
	public HSMResponse verifyPIN(String cardNumber, String encryptedPIN,
			String offsetValue, int pvkIndexInHSM, int pinLength, String iwk)
			throws Exception {
		HSMResponse obj_response = null;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in verify PIN method for card#")
						.append(maskValue(cardNumber)).toString());
		
		obj_response = m_objHSMPool.verifyPIN(cardNumber, encryptedPIN,
				offsetValue, pvkIndexInHSM, pinLength, iwk);
		
		// Same retry rule as the other HSM calls; the alert text does not tell this overload apart
		// from the other verifyPIN methods.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request  on the following machine\n\t IP: ")
						.append(hostIp).append("\n").append(" to verifyPIN")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(cardNumber)).append(
												" to verifyPIN").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return verifyPIN(cardNumber, encryptedPIN, offsetValue,
					pvkIndexInHSM, pinLength, iwk);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for verifying the value of the CVC for the
	 * Track 1.
	 * 
	 * @param cardNumber
	 *            Card Number unencrypted.
	 * @param expiryDate
	 *            Card Expiry date in YYMM format.
	 * @param serviceCode
	 *            Three Digit Service Code.
	 * @param cvcValue
	 *            CVC Value used for verification.
	 * @param cvkIndex
	 *            Storing Index of symetric Key CVK in HSM.
	 * @return HSMResponse object.
	 */
	public HSMResponse verifyCVC(int cvkIndex,String cardNumber,
	                        String expiryDate, String serviceCode,String cvcValue) throws Exception {

		HSMResponse obj_response = null;
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in verify CVC method for card#")
						.append(maskValue(cardNumber)).toString());

		obj_response = m_objHSMPool.verifyCVC(cvkIndex,cardNumber, expiryDate,
				serviceCode,cvcValue);
		// Same retry rule as the other HSM calls: null means busy, and each call has its own
		// budget.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n ").append(" to verifyCVC")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(cardNumber)).append(
												" to verifyCVC").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return verifyCVC(cvkIndex,cardNumber, expiryDate, serviceCode,cvcValue);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for verifying the value of the CVC 2 for the
	 * Track 2.
	 * 
	 * @param cardNumber
	 *            Card Number unencrypted.
	 * @param expiryDate
	 *            Card Expiry date in YYMM format.
	 * @param serviceCode
	 *            Three Digit Service Code.
	 * @param cvcValue
	 *            CVC Value used for verification.
	 * @param cvkIndex
	 *            Storing Index of zone encryption key CVK in HSM.
	 * @return HSMResponse object.
	 */
	public HSMResponse verifyCVC2(int cvkIndex,String cardNumber,
            String expiryDate, String serviceCode, String cvcValue)throws Exception  {
		
		HSMResponse obj_response = null;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in verify CVC2 method for card#")
						.append(maskValue(cardNumber)).toString());
		
		obj_response = m_objHSMPool.verifyCVC2(cvkIndex,cardNumber, expiryDate,
				serviceCode, cvcValue);
		
		// Same retry rule as the other HSM calls: null means busy, and each call has its own
		// budget.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n ").append(" to verifyCVC2")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(cardNumber)).append(
												" to verifyCVC2").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return verifyCVC2(cvkIndex,cardNumber, expiryDate, serviceCode,cvcValue);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for verifying the value of the CVV 1 for the
	 * Track 1.
	 * 
	 * @param cardNumber
	 *            Card Number unencrypted.
	 * @param expiryDate
	 *            Card Expiry date in YYMM format.
	 * @param serviceCode
	 *            Three Digit Service Code.
	 * @param cvvValue
	 *            CVV Value used for verification.
	 * @param cvkIndex
	 *            Storing Index of zone encryption key CVK in HSM.
	 * @return HSMResponse object.
	 */
	public HSMResponse verifyCVV(int cvkIndex,String cardNumber,
             String expiryDate, String serviceCode, String cvvValue) throws Exception {
		HSMResponse obj_response = null;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in verify CVV method for card#")
						.append(maskValue(cardNumber)).toString());
		
		obj_response = m_objHSMPool.verifyCVV(cvkIndex,cardNumber, expiryDate,
				serviceCode, cvvValue);
		
		// Same retry rule as the other HSM calls: null means busy, and each call has its own
		// budget.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp).append("\n ").append(" to verifyCVV")
						.toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(cardNumber)).append(
												" to verifyCVV").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return verifyCVV(cvkIndex,cardNumber, expiryDate, serviceCode,cvvValue);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	/**
	 * This routine is responsible for verifying the value of the CVV 2 for the
	 * Track 2.
	 * 
	 * @param cardNumber
	 *            Card Number unencrypted.
	 * @param expiryDate
	 *            Card Expiry date in YYMM format.
	 * @param serviceCode
	 *            Three Digit Service Code.
	 * @param cvvValue
	 *            CVV Value used for verification.
	 * @param cvkIndex
	 *            Storing Index of zone encryption key CVK in HSM.
	 * @return HSMResponse object.
	 */
	public HSMResponse verifyCVV2(int cvkIndex,String cardNumber,
             String expiryDate, String serviceCode, String cvvValue )throws Exception {
		HSMResponse obj_response = null;
		
		CommonUtilities.getLogger().log(
				LogLevel.getLevel(Constants.LOG_INFO),
				new StringBuffer().append("in verify CVV2 method for card#")
						.append(maskValue(cardNumber)).toString());
		
		obj_response = m_objHSMPool.verifyCVV2(cvkIndex,cardNumber, expiryDate,
				serviceCode, cvvValue);
		
		// Same retry rule as the other HSM calls: null means busy, and each call has its own
		// budget.
		if (obj_response == null) {
			if (m_objWaitingTriesLeft.get() == 0) {
				String message = new StringBuffer()
						.append("\nMaximum No of getting connection from HSM limit exceed aganist the request on the following machine\n\t IP: ")
						.append(hostIp)
						.append("\n ")
						.append(" to verifyCVV2").toString();
				MailService obj_mail = new MailService();
				obj_mail.sendAdminEmail(message);
				CommonUtilities
						.getLogger()
						.log(
								LogLevel.getLevel(Constants.LOG_INFO),
								new StringBuffer()
										.append(
												"Maximum waiting tries exceeded the limit for card#")
										.append(maskValue(cardNumber)).append(
												"  to verifyCVV2").toString());
				m_objWaitingTriesLeft.remove();
				throw new Exception("Maximum waiting tries exceeded the limit");
			}
			pausRequest();
			return verifyCVV2(cvkIndex,cardNumber, expiryDate, serviceCode,cvvValue);

		}
		m_objWaitingTriesLeft.remove();
		return obj_response;
	}

	
}//end class
