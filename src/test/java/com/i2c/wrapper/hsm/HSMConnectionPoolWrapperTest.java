/*
 * Tests the HSM connection pool wrapper by writing a wrapper.ini and a pool properties file into a
 * JUnit temporary folder and configuring through the two-string constructor. Each test then takes
 * a wrapper for pool set 1 by number. The checks cover each result, the log file written under the
 * logs folder, and the admin emails caught from standard error. The capture helper swaps standard
 * output or error for a buffer, and restoreStreams puts the saved streams back after every test.
 */
package com.i2c.wrapper.hsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.i2c.hsm.api.HSMResponse;
import com.i2c.logger.api.CommonUtilities;
import com.i2c.logger.api.Constants;
import com.i2c.notifier.api.MailService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the wrapper, each configured from a wrapper.ini and pool file written to a
 * temporary folder.
 */
public class HSMConnectionPoolWrapperTest {

	private static final String PAN = "4123456789012345";

	private static final String IWK = "00112233445566778899AABBCCDDEEFF";

	/**
	 * One connection, so a call that is still running would leave the pool busy. Key 13 is the PVK
	 * in the PIN tests, key 0 is the default key and the CVK index, and key 5 holds the same hex
	 * as IWK, so encrypting under index 5 and verifying with IWK agree.
	 */
	private static final String POOL = "connections=1\nkey_0=0123456789ABCDEFFEDCBA9876543210\n"
			+ "key_1=F1E2D3C4B5A69788796A5B4C3D2E1F00\nkey_13=13579BDF02468ACE13579BDF02468ACE\nkey_5=" + IWK + "\n";

	@TempDir
	Path m_objDir;

	/**
	 * Kept so that restoreStreams can undo capture; without this, later tests would print into a
	 * buffer nobody reads.
	 */
	private final PrintStream m_objOut = System.out;

	private final PrintStream m_objErr = System.err;

	private HSMConnectionPoolWrapper m_objWrapper;

	@BeforeEach
	void configure() throws Exception {
		// Configuration has to come first, because a wrapper asked for a pool set that was not
		// configured fails with "Wrong HSM ID".
		configure("no_of_pool_set=1\nmax_con_waiting_tries=2\ncon_waiting_time_1=100\n", POOL);
		m_objWrapper = new HSMConnectionPoolWrapper(1);
	}

	@AfterEach
	void restoreStreams() {
		System.setOut(m_objOut);
		System.setErr(m_objErr);
	}

	/**
	 * Writes the pool file and the settings, with pool_file_1 naming the pool file, and
	 * configures the wrapper from them.
	 */
	private void configure(String a_strSettings, String a_strPool) throws Exception {
		Path pool = Files.writeString(m_objDir.resolve("pool.properties"), a_strPool);
		// The pool file's path is appended as pool_file_1, so each settings string must end with a
		// newline and must not name the pool file itself.
		Path ini = Files.writeString(m_objDir.resolve("wrapper.ini"), a_strSettings + "pool_file_1=" + pool + "\n");
		// The instance is dropped: the wrappers later taken by number work from the configuration
		// this call sets up, and a bad file makes it throw.
		new HSMConnectionPoolWrapper(m_objDir.resolve("logs").toString(), ini.toString());
	}

	private static ByteArrayOutputStream capture(boolean a_bStandardError) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (a_bStandardError) {
			// Autoflush is on so that everything printed is already in the buffer when the test
			// reads it.
			System.setErr(new PrintStream(buffer, true));
		} else {
			System.setOut(new PrintStream(buffer, true));
		}
		return buffer;
	}

	private String log() throws Exception {
		// The log sits at logs/hsm_logs/hsm.log under the temporary folder.
		return Files.readString(
				m_objDir.resolve("logs").resolve(Constants.LOG_FILE_FOLDER).resolve(CommonUtilities.LOG_FILE_NAME));
	}

	@Test
	void configuresPoolSetsAndLogFolder() throws Exception {
		assertTrue(log().contains("Poolset has been initilized successfully"));
	}

	@Test
	void configuringRejectsUnreadableFileAndBadValuesWithAdminEmail() throws Exception {
		ByteArrayOutputStream err = capture(true);
		assertThrows(Exception.class, () -> new HSMConnectionPoolWrapper(m_objDir.toString(),
				m_objDir.resolve("missing.ini").toString()));
		assertTrue(err.toString().contains(MailService.ADMIN_EMAIL));
		// Leaving out max_con_waiting_tries must fail, just as a non-numeric no_of_pool_set must
		// on the next line.
		assertThrows(Exception.class, () -> configure("no_of_pool_set=1\ncon_waiting_time_1=100\n", POOL));
		assertThrows(Exception.class,
				() -> configure("no_of_pool_set=one\nmax_con_waiting_tries=2\ncon_waiting_time_1=100\n", POOL));
	}

	@Test
	void configuringTakesNumbersWithTrailingSpaces() throws Exception {
		configure("no_of_pool_set=1 \nmax_con_waiting_tries=2 \ncon_waiting_time_1=100 \n", POOL);
		assertEquals("data", new HSMConnectionPoolWrapper(1).doDecrypt(new HSMConnectionPoolWrapper(1).doEncrypt("data")));
	}

	@Test
	void takesWrapperOnlyForConfiguredPoolSet() throws Exception {
		assertEquals("Wrong HSM ID", assertThrows(Exception.class, () -> new HSMConnectionPoolWrapper(2)).getMessage());
		assertEquals("Wrong HSM ID", assertThrows(Exception.class, () -> new HSMConnectionPoolWrapper(0)).getMessage());
	}

	@Test
	void encryptsAndDecryptsWithCipherMaskedInLog() throws Exception {
		String cipher = m_objWrapper.doEncrypt("secret data", 13);
		assertEquals("secret data", m_objWrapper.doDecrypt(cipher, 13));
		// Without an index the pool encrypts under key 0, not key 13, so the same text gives a
		// different cipher.
		assertNotEquals(cipher, m_objWrapper.doEncrypt("secret data"));
		assertEquals("secret data", m_objWrapper.doDecrypt(m_objWrapper.doEncrypt("secret data")));
		assertFalse(log().contains(cipher));
		// The log shows only the cipher's last four characters, after four stars.
		assertTrue(log().contains("****" + cipher.substring(cipher.length() - 4)));
	}

	@Test
	void generatesCardVerificationValuesWithCardMaskedInLog() throws Exception {
		HSMResponse cvv = m_objWrapper.generateCVV(0, PAN, "8701", "101");
		assertEquals("00", cvv.getResponseCode());
		assertEquals("561", cvv.getValue());
		assertEquals(cvv.getValue(), m_objWrapper.generateCVC(0, PAN, "8701", "101").getValue());
		// CVV2 is the CVV with service code 000, so both calls must give the same value.
		assertEquals(m_objWrapper.generateCVV(0, PAN, "8701", "000").getValue(),
				m_objWrapper.generateCVV2(0, PAN, "8701", "101").getValue());
		assertEquals(m_objWrapper.generateCVV2(0, PAN, "8701", "101").getValue(),
				m_objWrapper.generateCVC2(0, PAN, "8701", "101").getValue());
		assertFalse(log().contains(PAN));
		assertTrue(log().contains("************2345"));
	}

	@Test
	void verifiesCardVerificationValues() throws Exception {
		String cvv2 = m_objWrapper.generateCVV2(0, PAN, "8701", "101").getValue();
		assertEquals("00", m_objWrapper.verifyCVV(0, PAN, "8701", "101", "561").getResponseCode());
		assertEquals("00", m_objWrapper.verifyCVC(0, PAN, "8701", "101", "561").getResponseCode());
		assertEquals("00", m_objWrapper.verifyCVV2(0, PAN, "8701", "101", cvv2).getResponseCode());
		assertEquals("00", m_objWrapper.verifyCVC2(0, PAN, "8701", "101", cvv2).getResponseCode());
		// A value off by one digit fails verification with "01" instead of throwing.
		assertEquals("01", m_objWrapper.verifyCVV(0, PAN, "8701", "101", "562").getResponseCode());
	}

	@Test
	void generatesPINOffset() throws Exception {
		HSMResponse offset = m_objWrapper.generatePIN(PAN, m_objWrapper.doEncrypt("1234"), 4, 13);
		assertEquals("00", offset.getResponseCode());
		assertEquals(4, offset.getValue().length());
	}

	@Test
	void verifiesPINs() throws Exception {
		// The offset is the PIN minus the natural PIN, digit by digit mod 10, and verification
		// adds it back.
		String offset = m_objWrapper.generatePIN(PAN, m_objWrapper.doEncrypt("1234"), 4, 13).getValue();
		assertEquals("00", m_objWrapper.verifyPIN(PAN, m_objWrapper.doEncrypt("1234"), offset, 13, 4).getResponseCode());
		assertEquals("00", m_objWrapper.verifyPIN(PAN, m_objWrapper.doEncrypt("1234", 1), offset, 13, 4, 1).getResponseCode());
		assertEquals("00", m_objWrapper.verifyPIN(PAN, m_objWrapper.doEncrypt("1234", 5), offset, 13, 4, IWK).getResponseCode());
		assertEquals("01", m_objWrapper.verifyPIN(PAN, m_objWrapper.doEncrypt("1243"), offset, 13, 4).getResponseCode());
		// The natural PIN is the PIN whose offset is 0000.
		StringBuffer natural = new StringBuffer();
		for (char digit : m_objWrapper.generatePIN(PAN, m_objWrapper.doEncrypt("0000"), 4, 13).getValue().toCharArray()) {
			// The offset of 0000 is zero minus the natural PIN, so each natural digit is 10 minus
			// the offset digit, mod 10; for example, offset digit 3 gives 7 and offset digit 0
			// gives 0.
			natural.append((10 - (digit - '0')) % 10);
		}
		assertEquals("00", m_objWrapper.verifyPINBlock(PAN, m_objWrapper.doEncrypt(natural.toString(), 5), IWK, 13, 4).getResponseCode());
	}

	@Test
	void busyPoolPausesRetriesThenEmailsAdminAndThrows() throws Exception {
		// With zero connections none is ever free, so each of the two tries waits 100 ms before
		// the wrapper gives up.
		configure("no_of_pool_set=1\nmax_con_waiting_tries=2\ncon_waiting_time_1=100\n", "connections=0\n");
		HSMConnectionPoolWrapper wrapper = new HSMConnectionPoolWrapper(1);
		ByteArrayOutputStream err = capture(true);
		long start = System.currentTimeMillis();
		// The PIN block "00" is never decrypted, because no connection is ever free.
		Exception ex = assertThrows(Exception.class, () -> wrapper.verifyPIN(PAN, "00", "0000", 13, 4));
		assertEquals("Maximum waiting tries exceeded the limit", ex.getMessage());
		// Two tries of 100 ms each put the failure at least 200 ms after the start.
		assertTrue(System.currentTimeMillis() - start >= 200);
		assertTrue(err.toString().contains(MailService.ADMIN_EMAIL));
		// A later call on the same wrapper has its own tries and pauses again.
		long again = System.currentTimeMillis();
		assertThrows(Exception.class, () -> wrapper.doEncrypt("data"));
		assertTrue(System.currentTimeMillis() - again >= 200);
	}

	@Test
	void reInitializesPoolSetFromPoolFile() throws Exception {
		String cipher = m_objWrapper.doEncrypt("data");
		Path other = Files.writeString(m_objDir.resolve("other.properties"),
				"connections=1\nkey_0=FEDCBA98765432100123456789ABCDEF\n");
		// The new pool file changes only key 0, so text encrypted under the default key now comes
		// out differently.
		assertTrue(m_objWrapper.reInitialize(other.toString(), 1, false));
		assertNotEquals(cipher, m_objWrapper.doEncrypt("data"));
	}

	/**
	 * main reads /wrapper.ini, which .ci/run copies there as the README says.
	 */
	@Test
	void mainVerifiesPINAndPrintsResponseCode() {
		ByteArrayOutputStream out = capture(false);
		HSMConnectionPoolWrapper.main(new String[0]);
		// Only the prefix is checked; the code that follows it depends on the pool file that
		// wrapper.ini names.
		assertTrue(out.toString().startsWith("Response Code: "));
	}
}
