/*
 * Exercises CnsPayWebConnector4NS, whose logs go to a folder set by setLogHome rather than under
 * the settings home. makeHome sets up static state that every test shares: one settings home
 * pointing at the local HTTPS server, and one log folder. The connector helper configures each
 * instance in a fixed order: log home, then settings home, then fields. The tests cover payment,
 * cancel and info routing, acquisition parameter checks, and net cancel both on demand and after
 * connection failures.
 */
package kr.co.wellevel.module.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kr.co.wellevel.module.lite.util.WebParamsCrypto;
import stubs.PgStandIn;

public class CnsPayWebConnector4NSTest {

	private static final String MID = "testmall01";
	/**
	 * A 10-character MID, 4 more characters, 12 digits and a 4-digit sequence make the
	 * 30-character TID length the tests expect.
	 */
	private static final String TID = MID + "0101" + "261211093000" + "0001";
	private static final String KEY = "00112233445566778899aabbccddeeff";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@ClassRule
	public static TestSupport.StandIn standIn = new TestSupport.StandIn();

	private static String home;
	private static File logDir;

	@BeforeClass
	public static void makeHome() throws Exception {
		home = TestSupport.home(folder.newFolder(), standIn.url());
		logDir = folder.newFolder();
	}

	private static CnsPayWebConnector4NS connector(String... fields) {
		CnsPayWebConnector4NS connector = new CnsPayWebConnector4NS();
		connector.setLogHome(logDir.getPath());
		connector.setCnsPayHome(home);
		// Fields come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < fields.length; i += 2) connector.addRequestData(fields[i], fields[i + 1]);
		return connector;
	}

	@Test
	public void paymentIsSentAndLoggedUnderTheChosenLogHome() throws Exception {
		CnsPayWebConnector4NS none = new CnsPayWebConnector4NS();
		none.setCnsPayHome(folder.newFolder().getPath());
		// A folder without CnsPay.properties yields JL01 as soon as the home is set, with no
		// requestAction call.
		assertEquals("JL01", none.getResultData("ResultCode"));

		CnsPayWebConnector4NS connector = connector();
		connector.setRequestData(TestSupport.request("actionType", "PY0", "PayMethod", "BANK", "MID", MID,
				"Amt", "0001004", "GoodsName", "테스트 상품", "CardNo", "9410123456789012"));
		connector.requestAction();

		assertEquals("SI99", connector.getResultData("ResultCode"));
		// The result reports Amt as 1004 for the zero-padded 0001004 that was sent.
		assertEquals("1004", connector.getResultData("Amt"));
		String tid = connector.getResultData("TID");
		assertEquals(30, tid.length());
		// BANK puts 02 right after the MID, where CARD puts 01.
		assertTrue(tid, tid.startsWith(MID + "0201"));
		assertEquals("/lite/payProcess.jsp", PgStandIn.lastPath);
		assertEquals("테스트 상품", PgStandIn.lastFields.get("GoodsName"));

		String log = TestSupport.todayLog(logDir);
		// Only the first six card digits reach the log, and the other ten become asterisks;
		// nothing is written under the settings home's own log folder.
		assertTrue(log.contains("CardNo=941012**********"));
		assertFalse(log.contains("9410123456789012"));
		assertFalse(new File(home, "log").exists());
	}

	@Test
	public void cancelInfoAndAcquisition() {
		connector("actionType", "CL0", "PayMethod", "CARD", "MID", MID, "TID", TID, "CancelAmt", "1004").requestAction();
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);
		CnsPayWebConnector4NS info = connector("actionType", "CI0", "PayMethod", "TID_INFO", "MID", MID, "TID", TID);
		info.requestAction();
		assertEquals("/lite/tidInfoProcess.jsp", PgStandIn.lastPath);
		assertEquals("0000", info.getResultData("ResultCode"));
		CnsPayWebConnector4NS noType = connector("MID", MID, "Amt", "1000");
		noType.requestAction();
		assertEquals("JL10", noType.getResultData("ResultCode"));

		CnsPayWebConnector4NS acquisition = connector("actionType", "AQ0", "MID", MID);
		// Passing true switches to acquisition cancel: the message reads 매입취소요청, and the server
		// receives AcquCancelFlag AC instead of AR.
		assertEquals("SUCCESS_매입취소요청 파라미터 세팅 완료",
				acquisition.seteAcquReqParam(new String[][] {{MID, TID, "5000", "20261211", "P"}}, true));
		acquisition.requestAction();
		assertEquals("AC", PgStandIn.lastFields.get("AcquCancelFlag"));
		String[][] rows = acquisition.GetAcquReqData();
		assertEquals(1, rows.length);
		// The amount 5000 comes back padded to 12 digits, and the trade code P is kept as sent.
		assertEquals("000000005000", rows[0][2]);
		assertEquals("P", rows[0][4]);

		// A comma in the amount fails the amount check; rows are counted from 1 in the message.
		assertEquals("FAIL_1번째 파라미터의 거래금액이 잘못되었습니다.",
				new CnsPayWebConnector4NS().seteAcquReqParam(new String[][] {{MID, TID, "5,000", "20261211", "A"}}, false));
		assertTrue(new CnsPayWebConnector4NS().seteAcquReqParam(new String[][] {{MID, TID, "5000", "20261211", "X"}}, false)
				.startsWith("FAIL_1번째 파라미터의 거래구분코드는"));
	}

	@Test
	public void netCancelByCallAfterFailureOrRefused() throws Exception {
		CnsPayWebConnector4NS connector = connector("actionType", "PY0", "PayMethod", "KAKAOPAY", "MID", MID,
				"Amt", new WebParamsCrypto(KEY).encrypt("1004"), "EncodeKey", KEY);
		connector.requestAction();
		// requestNetCancel re-sends the last payment as a cancel with the decrypted CancelAmt 1004
		// and NetCancelCode 1. PayMethod is CARD even though the payment used KAKAOPAY.
		assertTrue(connector.requestNetCancel());
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);
		assertEquals("1004", PgStandIn.lastFields.get("CancelAmt"));
		assertEquals("1", PgStandIn.lastFields.get("NetCancelCode"));
		assertEquals("CARD", PgStandIn.lastFields.get("PayMethod"));

		CnsPayWebConnector4NS failing = connector("actionType", "PY0", "PayMethod", "CARD", "MID", MID, "Amt", "1004");
		// setCnspayUrl overrides the settings file's CNSPAY_URL for this connector only.
		failing.setCnspayUrl(TestSupport.failingOnceUrl(standIn, false));
		failing.requestAction();
		assertEquals("JL32", failing.getResultData("ResultCode"));
		assertEquals("CL0", PgStandIn.lastFields.get("actionType"));

		// 응답이 읽기 제한시간(20초)을 넘겨도 승인되었을 수 있으므로 망취소한다.
		CnsPayWebConnector4NS silent = connector("actionType", "PY0", "PayMethod", "CARD", "MID", MID, "Amt", "1004");
		// With hang true, the first connection is forwarded one way only, so no reply comes back
		// before the read timeout.
		silent.setCnspayUrl(TestSupport.failingOnceUrl(standIn, true));
		silent.requestAction();
		assertEquals("JL32", silent.getResultData("ResultCode"));
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);

		CnsPayWebConnector4NS refused = connector("actionType", "PY0", "PayMethod", "CARD", "MID", MID, "Amt", "1004");
		// A refused connection makes the net cancel fail too, which ends in JL33 instead of JL32.
		refused.setCnspayUrl(TestSupport.refusedUrl());
		refused.requestAction();
		assertEquals("JL33", refused.getResultData("ResultCode"));
	}
}
