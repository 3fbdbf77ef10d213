package com.i2c.services.hsm;

import com.i2c.hsm.api.HSMResponse;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the HSM services library's pool of connections to one HSM. The HSM is a device and
 * is not rebuilt: the pool does its work in process with javax.crypto and the keys of its pool
 * file, a properties file with "connections" (how many) and "key_N" (32 hex digits, a
 * double-length DES key at index N). Each call takes a free connection for its run and gives it
 * back; a call that finds none free returns null.
 */
public class HSMPool {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private int m_iConnections;

	private int m_iBusyConnections;

	private Properties m_objKeys;

	/**
	 * @param a_strLogFilePath
	 *            log folder
	 * @param a_strPoolFilePath
	 *            pool file
	 * @throws Exception
	 *             when the pool file can't be read
	 */
	public HSMPool(String a_strLogFilePath, String a_strPoolFilePath) throws Exception {
		load(a_strPoolFilePath);
	}

	/**
	 * Reloads connections and keys from the given pool file.
	 * 
	 * @param a_strPoolFilePath
	 *            pool file
	 * @param a_bSaveStatus
	 *            whether the status is saved
	 * @return true, or false, keeping the old connections and keys, when the file can't be read
	 */
	public boolean reInitialize(String a_strPoolFilePath, boolean a_bSaveStatus) {
		try {
			load(a_strPoolFilePath);
			return true;
		} catch (Exception a_ex) {
			return false;
		}
	}

	private synchronized void load(String a_strPoolFilePath) throws Exception {
		Properties keys = new Properties();
		try (FileInputStream input = new FileInputStream(a_strPoolFilePath)) {
			keys.load(input);
		}
		m_iConnections = Integer.parseInt(keys.getProperty("connections").trim());
		m_objKeys = keys;
	}

	/**
	 * Runs the call on a free connection.
	 * 
	 * @return the call's result, or null when no connection is free
	 */
	private <T> T onConnection(Callable<T> a_objCall) throws Exception {
		synchronized (this) {
			if (m_iBusyConnections >= m_iConnections) {
				return null;
			}
			m_iBusyConnections++;
		}
		try {
			return a_objCall.call();
		} finally {
			synchronized (this) {
				m_iBusyConnections--;
			}
		}
	}

	private synchronized byte[] key(int a_iKeyIndex) throws Exception {
		String key = m_objKeys.getProperty("key_" + a_iKeyIndex);
		if (key == null) {
			throw new Exception(new StringBuffer("No key at index ").append(a_iKeyIndex).toString());
		}
		return tripleLength(key);
	}

	/**
	 * @return the triple DES key K1 K2 K1 of a double-length key in hex
	 */
	private static byte[] tripleLength(String a_strKey) {
		byte[] key = Arrays.copyOf(HEX.parseHex(a_strKey.trim()), 24);
		System.arraycopy(key, 0, key, 16, 8);
		return key;
	}

	/**
	 * DES in ECB mode with an 8-byte key, triple DES with a 24-byte one.
	 */
	private static byte[] crypt(int a_iMode, byte[] a_bKey, String a_strPadding, byte[] a_bData)
			throws GeneralSecurityException {
		String algorithm = a_bKey.length == 8 ? "DES" : "DESede";
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/" + a_strPadding);
		cipher.init(a_iMode, new SecretKeySpec(a_bKey, algorithm));
		return cipher.doFinal(a_bData);
	}

	private static String encrypt(byte[] a_bKey, String a_strData) throws GeneralSecurityException {
		return HEX.formatHex(crypt(Cipher.ENCRYPT_MODE, a_bKey, "PKCS5Padding",
				a_strData.getBytes(StandardCharsets.UTF_8)));
	}

	private static String decrypt(byte[] a_bKey, String a_strCipherData) throws GeneralSecurityException {
		return new String(crypt(Cipher.DECRYPT_MODE, a_bKey, "PKCS5Padding", HEX.parseHex(a_strCipherData)),
				StandardCharsets.UTF_8);
	}

	/**
	 * @return the data encrypted under the key at the index, in hex
	 */
	public String doEncrypt(String a_strData, int a_iKeyIndex) throws Exception {
		return onConnection(() -> encrypt(key(a_iKeyIndex), a_strData));
	}

	/**
	 * @return the data encrypted under key 0, in hex
	 */
	public String doEncrypt(String a_strData) throws Exception {
		return doEncrypt(a_strData, 0);
	}

	/**
	 * @return the cipher data decrypted under the key at the index
	 */
	public String doDecrypt(String a_strCipherData, int a_iKeyIndex) throws Exception {
		return onConnection(() -> decrypt(key(a_iKeyIndex), a_strCipherData));
	}

	/**
	 * @return the cipher data decrypted under key 0
	 */
	public String doDecrypt(String a_strCipherData) throws Exception {
		return doDecrypt(a_strCipherData, 0);
	}

	/**
	 * The card verification value by the Visa CVV method.
	 */
	private String cvv(int a_iCVKIndex, String a_strCardNo, String a_strExpiryDate, String a_strServiceCode)
			throws Exception {
		byte[] key = key(a_iCVKIndex);
		StringBuffer data = new StringBuffer(a_strCardNo).append(a_strExpiryDate).append(a_strServiceCode);
		while (data.length() < 32) {
			data.append('0');
		}
		byte[] block = crypt(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), "NoPadding",
				HEX.parseHex(data.substring(0, 16)));
		byte[] second = HEX.parseHex(data.substring(16, 32));
		for (int i = 0; i < block.length; i++) {
			block[i] ^= second[i];
		}
		String hex = HEX.formatHex(crypt(Cipher.ENCRYPT_MODE, key, "NoPadding", block));
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < hex.length(); i++) {
			if (Character.isDigit(hex.charAt(i))) {
				digits.append(hex.charAt(i));
			}
		}
		for (int i = 0; i < hex.length(); i++) {
			if (!Character.isDigit(hex.charAt(i))) {
				digits.append((char) (hex.charAt(i) - 'A' + '0'));
			}
		}
		return digits.substring(0, 3);
	}

	/**
	 * @return the CVV of the card under the CVK at the index
	 */
	public HSMResponse generateCVV(int a_iCVKIndex, String a_strCardNo, String a_strExpiryDate,
			String a_strServiceCode) throws Exception {
		return onConnection(() -> new HSMResponse(HSMResponse.SUCCESS,
				cvv(a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode)));
	}

	/**
	 * @return the CVV2, the CVV with service code 000
	 */
	public HSMResponse generateCVV2(int a_iCVKIndex, String a_strCardNo, String a_strExpiryDate,
			String a_strServiceCode) throws Exception {
		return generateCVV(a_iCVKIndex, a_strCardNo, a_strExpiryDate, "000");
	}

	/**
	 * @return the CVC, computed as the CVV
	 */
	public HSMResponse generateCVC(int a_iCVKIndex, String a_strCardNo, String a_strExpiryDate,
			String a_strServiceCode) throws Exception {
		return generateCVV(a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode);
	}

	/**
	 * @return the CVC2, the CVC with service code 000
	 */
	public HSMResponse generateCVC2(int a_iCVKIndex, String a_strCardNo, String a_strExpiryDate,
			String a_strServiceCode) throws Exception {
		return generateCVV(a_iCVKIndex, a_strCardNo, a_strExpiryDate, "000");
	}

	/**
	 * @return "00" when the value is the card's CVV, "01" otherwise
	 */
	public HSMResponse verifyCVV(int a_iCVKIndex, String a_strCardNo, String a_strExpiryDate,
			String a_strServiceCode, String a_strValue) throws Exception {
		return onConnection(() -> new HSMResponse(
				cvv(a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode).equals(a_strValue)
						? HSMResponse.SUCCESS : HSMResponse.VERIFICATION_FAILED, null));
	}

	/**
	 * @return "00" when the value is the card's CVV2, "01" otherwise
	 */
	public HSMResponse verifyCVV2(int a_iCVKIndex, String a_strCardNo, String a_strExpiryDate,
			String a_strServiceCode, String a_strValue) throws Exception {
		return verifyCVV(a_iCVKIndex, a_strCardNo, a_strExpiryDate, "000", a_strValue);
	}

	/**
	 * @return "00" when the value is the card's CVC, "01" otherwise
	 */
	public HSMResponse verifyCVC(int a_iCVKIndex, String a_strCardNo, String a_strExpiryDate,
			String a_strServiceCode, String a_strValue) throws Exception {
		return verifyCVV(a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode, a_strValue);
	}

	/**
	 * @return "00" when the value is the card's CVC2, "01" otherwise
	 */
	public HSMResponse verifyCVC2(int a_iCVKIndex, String a_strCardNo, String a_strExpiryDate,
			String a_strServiceCode, String a_strValue) throws Exception {
		return verifyCVV(a_iCVKIndex, a_strCardNo, a_strExpiryDate, "000", a_strValue);
	}

	/**
	 * The IBM 3624 natural PIN: the PAN's last 16 digits encrypted under the PVK, decimalised.
	 */
	private String naturalPIN(String a_strCardNo, int a_iPVKIndex, int a_iPINLen) throws Exception {
		String digits = "0000000000000000" + a_strCardNo;
		String hex = HEX.formatHex(crypt(Cipher.ENCRYPT_MODE, key(a_iPVKIndex), "NoPadding",
				HEX.parseHex(digits.substring(digits.length() - 16))));
		StringBuffer pin = new StringBuffer();
		for (int i = 0; i < a_iPINLen; i++) {
			char ch = hex.charAt(i);
			pin.append(Character.isDigit(ch) ? ch : (char) (ch - 'A' + '0'));
		}
		return pin.toString();
	}

	/**
	 * @return the digits of the first string plus a_iSign times those of the second, each mod 10
	 */
	private static String addDigits(String a_strFirst, String a_strSecond, int a_iSign) {
		StringBuffer sum = new StringBuffer();
		for (int i = 0; i < a_strFirst.length(); i++) {
			sum.append(Math.floorMod(a_strFirst.charAt(i) - '0' + a_iSign * (a_strSecond.charAt(i) - '0'), 10));
		}
		return sum.toString();
	}

	/**
	 * @return the offset of the PIN, encrypted under key 0, from the natural PIN
	 */
	public HSMResponse generatePIN(String a_strCardNo, String a_strPIN, int a_iPINLen, int a_iPVKIndex)
			throws Exception {
		return onConnection(() -> new HSMResponse(HSMResponse.SUCCESS,
				addDigits(decrypt(key(0), a_strPIN), naturalPIN(a_strCardNo, a_iPVKIndex, a_iPINLen), -1)));
	}

	/**
	 * Checks the encrypted PIN against the natural PIN plus the offset, or against the natural PIN
	 * when the offset is null.
	 */
	private HSMResponse checkPIN(String a_strCardNo, byte[] a_bPINKey, String a_strPIN, String a_strOffset,
			int a_iPVKIndex, int a_iPINLen) throws Exception {
		String expected = naturalPIN(a_strCardNo, a_iPVKIndex, a_iPINLen);
		if (a_strOffset != null) {
			expected = addDigits(expected, a_strOffset, 1);
		}
		String pin;
		try {
			pin = decrypt(a_bPINKey, a_strPIN);
		} catch (GeneralSecurityException | IllegalArgumentException a_ex) {
			pin = null;
		}
		return new HSMResponse(expected.equals(pin) ? HSMResponse.SUCCESS : HSMResponse.VERIFICATION_FAILED, null);
	}

	/**
	 * @return "00" when the PIN under key 0 matches the offset, "01" otherwise
	 */
	public HSMResponse verifyPIN(String a_strCardNo, String a_strPIN, String a_strOffset, int a_iPVKIndex,
			int a_iPINLen) throws Exception {
		return onConnection(() -> checkPIN(a_strCardNo, key(0), a_strPIN, a_strOffset, a_iPVKIndex, a_iPINLen));
	}

	/**
	 * @return "00" when the PIN under the PPK at the index matches the offset, "01" otherwise
	 */
	public HSMResponse verifyPIN(String a_strCardNo, String a_strPIN, String a_strOffset, int a_iPVKIndex,
			int a_iPINLen, int a_iPPKIndex) throws Exception {
		return onConnection(
				() -> checkPIN(a_strCardNo, key(a_iPPKIndex), a_strPIN, a_strOffset, a_iPVKIndex, a_iPINLen));
	}

	/**
	 * @return "00" when the PIN under the IWK matches the offset, "01" otherwise
	 */
	public HSMResponse verifyPIN(String a_strCardNo, String a_strPIN, String a_strOffset, int a_iPVKIndex,
			int a_iPINLen, String a_strIWK) throws Exception {
		return onConnection(
				() -> checkPIN(a_strCardNo, tripleLength(a_strIWK), a_strPIN, a_strOffset, a_iPVKIndex, a_iPINLen));
	}

	/**
	 * @return "00" when the PIN under the IWK is the natural PIN, "01" otherwise
	 */
	public HSMResponse verifyPINBlock(String a_strCardNo, String a_strPIN, String a_strIWK, int a_iPVKIndex,
			int a_iPINLen) throws Exception {
		return onConnection(
				() -> checkPIN(a_strCardNo, tripleLength(a_strIWK), a_strPIN, null, a_iPVKIndex, a_iPINLen));
	}
}
