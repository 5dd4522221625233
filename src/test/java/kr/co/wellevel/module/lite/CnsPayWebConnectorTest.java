/*
 * Covers CnsPayWebConnector, which reads its settings from CnsPay.properties in the home and
 * writes a daily CnsPay_yyyyMMdd.log under home/log. All tests share the one home built in
 * makeHome and the class's local HTTPS server. PgStandIn.lastPath and lastFields hold only the
 * most recent request, so each assertion on them must come right after its own requestAction.
 * Cases cover a missing settings file, routing and TID service code by PayMethod, cancel and info,
 * acquisition rows and their validation, explicit net cancel, and connection failures.
 */
package kr.co.wellevel.module.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kr.co.wellevel.module.lite.util.WebParamsCrypto;
import stubs.PgStandIn;

public class CnsPayWebConnectorTest {

	private static final String MID = "testmall01";
	private static final String TID = MID + "0101" + "261211093000" + "0001";
	private static final String KEY = "00112233445566778899aabbccddeeff";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@ClassRule
	public static TestSupport.StandIn standIn = new TestSupport.StandIn();

	private static String home;

	@BeforeClass
	public static void makeHome() throws Exception {
		home = TestSupport.home(folder.newFolder(), standIn.url());
	}

	private static CnsPayWebConnector connector(String... fields) {
		CnsPayWebConnector connector = new CnsPayWebConnector();
		connector.setCnsPayHome(home);
		for (int i = 0; i < fields.length; i += 2) connector.addRequestData(fields[i], fields[i + 1]);
		return connector;
	}

	@Test
	public void homeWithoutSettingsFileGivesJL01() throws Exception {
		CnsPayWebConnector connector = new CnsPayWebConnector();
		connector.setCnsPayHome(folder.newFolder().getPath());
		assertEquals("JL01", connector.getResultData("ResultCode"));
	}

	@Test
	public void paymentFromServletRequestGoesOutInEucKrAndIsLoggedMasked() throws Exception {
		CnsPayWebConnector connector = new CnsPayWebConnector();
		connector.setCnsPayHome(home);
		// TestSupport.request returns a proxy whose every method except getParameterMap returns
		// null, so these fields reach the connector only through the parameter map.
		connector.setRequestData(TestSupport.request("actionType", "PY0", "PayMethod", "CARD", "MID", MID,
				"Amt", "0001004", "GoodsName", "테스트 상품", "CardNo", "9410123456789012", "BuyerName", "홍길동", "EncodeKey", KEY));
		connector.requestAction();

		assertEquals("SI99", connector.getResultData("ResultCode"));
		assertEquals("1004", connector.getResultData("Amt"));
		String tid = connector.getResultData("TID");
		assertEquals(30, tid.length());
		assertTrue(tid, tid.startsWith(MID + "0101"));
		assertEquals("/lite/payProcess.jsp", PgStandIn.lastPath);
		assertEquals(tid, PgStandIn.lastFields.get("TID"));
		assertEquals("테스트 상품", PgStandIn.lastFields.get("GoodsName"));

		// The log must show CardNo masked after six digits, must not contain the BuyerName=%C8
		// form, and must not contain EncodeKey at all.
		String log = TestSupport.todayLog(new File(home, "log"));
		assertTrue(log.contains("CardNo=941012**********"));
		assertFalse(log.contains("9410123456789012"));
		assertFalse(log.contains("BuyerName=%C8"));
		assertFalse(log.contains(KEY));
	}

	@Test
	public void payMethodChoosesPageAndServiceCode() {
		// Each row gives a PayMethod, its expected page, and the two TID characters at index 10
		// and 11. Since MID is 10 characters long, substring(10, 12) is the code right after it,
		// for example 02 for BANK.
		String[][] cases = {
			{"BILL", "/lite/billingProcess.jsp", "01"},
			{"KAKAOPAY", "/lite/payProcess.jsp", "01"},
			{"BANK", "/lite/payProcess.jsp", "02"},
			{"VBANK", "/lite/payProcess.jsp", "03"},
			{"MOBILE_BILL", "/lite/mobileBill.jsp", "05"},
			{"SMILEPAY", "/lite/payProcess.jsp", "20"},
			{"CASHRCPT", "/lite/cashReceiptProcess.jsp", "00"},
			{"BILLKEY", "/lite/billkeyProcess.jsp", "00"},
			{"MOBILE_AUTH_REQ", "/lite/mobileConfirmRequest.jsp", "00"},
			{"CARD_ARS", "/lite/cardArsProcess.jsp", "00"},
			{"OM_SUB_INS", "/lite/payproxy/subMallSetProcess.jsp", "00"},
			{"LOTTE_POINT", "/api/checkLottePoint.jsp", "00"},
			{"HPCARD_AUTH", "/lite/hpCardAuthProcess.jsp", "00"},
		};
		for (String[] c : cases) {
			connector("actionType", "PY0", "PayMethod", c[0], "MID", MID, "Amt", "1000").requestAction();
			assertEquals(c[0], c[1], PgStandIn.lastPath);
			assertEquals(c[0], c[2], PgStandIn.lastFields.get("TID").substring(10, 12));
		}
		// For ESCROW no TID is sent at all, so lastFields has no TID entry.
		connector("actionType", "PY0", "PayMethod", "ESCROW", "MID", MID, "Amt", "1000").requestAction();
		assertEquals("/lite/escrowProcess.jsp", PgStandIn.lastPath);
		assertNull(PgStandIn.lastFields.get("TID"));

		CnsPayWebConnector noType = connector("MID", MID, "Amt", "1000");
		noType.requestAction();
		assertEquals("JL10", noType.getResultData("ResultCode"));
	}

	@Test
	public void cancelAndTransactionInfoGoToTheirPages() {
		CnsPayWebConnector cancel = connector("actionType", "CL0", "PayMethod", "CARD", "MID", MID, "TID", TID, "CancelAmt", "1004");
		cancel.requestAction();
		assertEquals("0000", cancel.getResultData("ResultCode"));
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);
		assertEquals("1004", PgStandIn.lastFields.get("CancelAmt"));

		CnsPayWebConnector info = connector("actionType", "CI0", "PayMethod", "TID_INFO", "MID", MID, "TID", TID);
		info.requestAction();
		assertEquals("0000", info.getResultData("ResultCode"));
		assertEquals("/lite/tidInfoProcess.jsp", PgStandIn.lastPath);
		assertEquals(TID, PgStandIn.lastFields.get("TID"));
	}

	@Test
	public void acquisitionRowsGoOutAndComeBackSplit() {
		// This TID differs from TID only in its last four digits.
		String tid2 = MID + "0101" + "261211093000" + "0002";
		CnsPayWebConnector connector = connector("actionType", "AQ0", "MID", MID);
		// Both rows are accepted and sent in one request; AcquReqCnt carries the row count 2, and
		// AcquCancelFlag AR marks a request rather than a cancel.
		assertEquals("SUCCESS_매입요청 파라미터 세팅 완료", connector.seteAcquReqParam(new String[][] {
				{MID, TID, "5000", "20261211", "A"}, {MID, tid2, "120", "20261210", "C"}}, false));
		connector.requestAction();

		assertEquals("/lite/acquReqProcess.jsp", PgStandIn.lastPath);
		assertEquals("AR", PgStandIn.lastFields.get("AcquCancelFlag"));
		assertEquals("2", PgStandIn.lastFields.get("AcquReqCnt"));
		// Rows come back as arrays with the amount zero-padded to 12 digits (120 becomes
		// 000000000120) and a sixth column holding 0000.
		String[][] rows = connector.GetAcquReqData();
		assertEquals(2, rows.length);
		assertArrayEquals(new String[] {MID, TID, "000000005000", "20261211", "A", "0000"}, rows[0]);
		assertArrayEquals(new String[] {MID, tid2, "000000000120", "20261210", "C", "0000"}, rows[1]);
	}

	private static String acquisition(String[]... rows) {
		return new CnsPayWebConnector().seteAcquReqParam(rows, false);
	}

	@Test
	public void acquisitionRejectsBadRows() {
		String[] good = {MID, TID, "5000", "20261211", "A"};
		// Six rows are rejected with the general message, not with a per-row one.
		assertEquals("FAIL_요청 파라미터가 잘못들어왔습니다.", acquisition(good, good, good, good, good, good));
		// An 8-character MID fails as the 2nd row, and a 31-character TID as the 1st.
		assertEquals("FAIL_2번째 파라미터의 MID가 잘못되었습니다.", acquisition(good, new String[] {"testmall", TID, "5000", "20261211", "A"}));
		assertEquals("FAIL_1번째 파라미터의 TID가 잘못되었습니다.", acquisition(new String[] {MID, TID + "1", "5000", "20261211", "A"}));
		assertEquals("FAIL_1번째 파라미터의 거래금액이 잘못되었습니다.", acquisition(new String[] {MID, TID, "5,000", "20261211", "A"}));
		// Thirteen digits is one more than the 12-digit width that amounts are padded to.
		assertEquals("FAIL_1번째 파라미터의 거래금액이 잘못되었습니다.", acquisition(new String[] {MID, TID, "1234567890123", "20261211", "A"}));
		assertEquals("FAIL_1번째 파라미터의 승인일자가 잘못되었습니다.", acquisition(new String[] {MID, TID, "5000", "261211", "A"}));
		assertTrue(acquisition(new String[] {MID, TID, "5000", "20261211", "X"}).startsWith("FAIL_1번째 파라미터의 거래구분코드는"));
	}

	@Test
	public void netCancelAfterPaymentSendsCardCancelWithDecryptedAmt() throws Exception {
		// Amt is encrypted with KEY, so the later net cancel must decrypt it with EncodeKey to
		// send 1004.
		CnsPayWebConnector connector = connector("actionType", "PY0", "PayMethod", "BILL", "MID", MID,
				"Amt", new WebParamsCrypto(KEY).encrypt("1004"), "EncodeKey", KEY, "MallIP", "127.0.0.1");
		connector.requestAction();
		assertEquals("/lite/billingProcess.jsp", PgStandIn.lastPath);

		// The net cancel becomes a CL0 CARD cancel carrying the plain amount, NetCancelCode 1, and
		// MallIP copied into CancelIP.
		assertTrue(connector.requestNetCancel());
		Map<String, String> sent = PgStandIn.lastFields;
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);
		assertEquals("CL0", sent.get("actionType"));
		assertEquals("1004", sent.get("CancelAmt"));
		assertEquals("1", sent.get("NetCancelCode"));
		assertEquals("CARD", sent.get("PayMethod"));
		assertEquals("127.0.0.1", sent.get("CancelIP"));
	}

	@Test
	public void failedConnectionSendsNetCancelOrEndsInJL33() throws Exception {
		CnsPayWebConnector failing = connector("actionType", "PY0", "PayMethod", "CARD", "MID", MID, "Amt", "1004");
		// Only this connector points at the relay whose first connection drops; the shared home
		// still names the normal server.
		failing.setCnspayUrl(TestSupport.failingOnceUrl(standIn, false));
		failing.requestAction();
		assertEquals("JL32", failing.getResultData("ResultCode"));
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);
		assertEquals("1004", PgStandIn.lastFields.get("CancelAmt"));

		// 응답이 읽기 제한시간(20초)을 넘겨도 승인되었을 수 있으므로 망취소한다.
		CnsPayWebConnector silent = connector("actionType", "PY0", "PayMethod", "CARD", "MID", MID, "Amt", "1004");
		silent.setCnspayUrl(TestSupport.failingOnceUrl(standIn, true));
		silent.requestAction();
		assertEquals("JL32", silent.getResultData("ResultCode"));
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);

		// 거부되는 서버: 망취소도 실패한다. 로그 레벨 ERROR 에서는 오류만 남는다.
		CnsPayWebConnector refused = connector("actionType", "PY0", "PayMethod", "CARD", "MID", MID, "Amt", "1004", "TID", TID);
		refused.setCnspayUrl(TestSupport.refusedUrl());
		// setLogSeverity overrides the LOG_SEVERITY=INFO written to the settings file, for this
		// connector only.
		refused.setLogSeverity("ERROR");
		refused.requestAction();
		assertEquals("JL33", refused.getResultData("ResultCode"));
		String log = TestSupport.todayLog(new File(home, "log"));
		assertTrue(log.contains(TID + "] # Communication failure!!"));
		assertFalse(log.contains(TID + "] [Step 3-2]"));
	}
}
