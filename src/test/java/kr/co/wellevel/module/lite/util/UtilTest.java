/*
 * Unit checks for the util classes: WebParamsCrypto round trips, CnsPayUtils masking and
 * formatting, CnsPayLogUtil logger caching, and CnsPayX509TrustManager accepting a chain only from
 * the store it is given. Each test gets its own temp folder through the @Rule. Loggers, however,
 * come from the CnsPayLogUtil instance, so a second request with the same name finds the logger
 * the first one made.
 */
package kr.co.wellevel.module.lite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void cryptoRoundTripNeedsTheSameKey() throws Exception {
		String encrypted = new WebParamsCrypto("00112233445566778899aabbccddeeff").encrypt("1004");
		assertNotEquals("1004", encrypted);
		assertEquals("1004", new WebParamsCrypto("00112233445566778899aabbccddeeff").decrypt(encrypted));
		// Decrypting with another key returns some other string rather than throwing.
		assertNotEquals("1004", new WebParamsCrypto("ffeeddccbbaa99887766554433221100").decrypt(encrypted));
	}

	@Test
	public void maskingHidesCardAndBuyerFields() {
		String log = "CardNo=9410123456789012&BuyerName=홍길동&BuyerEmail=someone@example.com"
				+ "&BuyerTel=01012345678&UserIP=10.1.2.3&GoodsName=책&";
		// Input pairs are split on & and =, and the output joins them with a comma and a space;
		// the trailing & adds no empty field. The card keeps 6 digits, the name its first
		// character, the email one character before @, and the phone 5 digits, while the IP is
		// fully starred.
		assertEquals("CardNo=941012**********, BuyerName=홍**, BuyerEmail=******e@example.com, "
				+ "BuyerTel=01012******, UserIP=********, GoodsName=책", CnsPayUtils.masking(log, "&", "="));
	}

	@Test
	public void formatsDatesAndNumbers() {
		// Twelve digits get 20 prefixed to the year and a time appended; eight digits give a date
		// only; other lengths come back unchanged.
		assertEquals("2011년 12월 1일  14:20:00", CnsPayUtils.makeDateString("111201142000"));
		assertEquals("2026년 1월 5일", CnsPayUtils.makeDateString("20260105"));
		assertEquals("2026", CnsPayUtils.makeDateString("2026"));
		// Numbers are left-padded with zeros to four digits; 1234 already fills all four.
		assertEquals("0007", CnsPayUtils.getNumString(7));
		assertEquals("0042", CnsPayUtils.getNumString(42));
		assertEquals("0123", CnsPayUtils.getNumString(123));
		assertEquals("1234", CnsPayUtils.getNumString(1234));
	}

	@Test
	public void logUtilKeepsOneFileADayAndTakesTheNewLevel() throws Exception {
		File first = folder.newFolder();
		File second = folder.newFolder();
		Logger logger = CnsPayLogUtil.getInstance().getLogger("UtilTest", first.getPath(), "INFO");
		// The second call, with another folder and level, returns the cached logger; it applies
		// the new ERROR level but keeps writing to the file in the first folder.
		assertSame(logger, CnsPayLogUtil.getInstance().getLogger("UtilTest", second.getPath(), "ERROR"));
		logger.info("info line");
		logger.error("error line");

		String name = "UtilTest_" + CnsPayUtils.getDateString("yyyyMMdd") + ".log";
		String text = new String(Files.readAllBytes(new File(first, name).toPath()), "UTF-8");
		assertTrue(text.contains("ERROR error line"));
		assertFalse(text.contains("info line"));
		assertFalse(new File(second, name).exists());
	}

	private static KeyStore load(String path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(path);
		try {
			store.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	@Test
	public void trustManagerChecksAgainstTheGivenStore() throws Exception {
		// The relative path resolves against the working directory, so the test must run from the
		// directory that holds stubs.
		KeyStore standIn = load("stubs/localhost.p12", "changeit");
		X509Certificate[] chain = {(X509Certificate) standIn.getCertificate("localhost")};
		new CnsPayX509TrustManager(standIn).checkServerTrusted(chain, "RSA");
		try {
			// The JDK's cacerts store is expected not to hold the localhost certificate, so the
			// same chain must raise CertificateException.
			new CnsPayX509TrustManager(load(System.getProperty("java.home") + "/lib/security/cacerts", "changeit"))
					.checkServerTrusted(chain, "RSA");
			fail("믿지 않는 인증서가 통과했다");
		} catch (CertificateException expected) {
		}
	}
}
