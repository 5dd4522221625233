/*
 * Drives CnsPayAppConnector against a local HTTPS server that TestSupport.StandIn starts once per
 * class. PgStandIn.lastPath and lastFields hold the path and fields of the most recent request.
 * The server address reaches the connector only through the JVM-wide CNSPAY_APP_URL system
 * property, which is set just before each construction. The tests cover page routing by actionType
 * and PayMethod, request data given as a map or as a servlet request, JL10 for a missing
 * actionType, and the net cancel or JL33 outcome when the connection fails.
 */
package kr.co.wellevel.module.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;

import kr.co.wellevel.module.lite.util.WebParamsCrypto;
import stubs.PgStandIn;

public class CnsPayAppConnectorTest {

	private static final String MID = "testmall01";
	private static final String KEY = "00112233445566778899aabbccddeeff";

	@ClassRule
	public static TestSupport.StandIn standIn = new TestSupport.StandIn();

	/** 서버 주소 설정(CNSPAY_APP_URL)이 url 일 때 만든 커넥터 */
	private static CnsPayAppConnector connector(String url) {
		// System properties are JVM-wide and outlive this call, so each test passes its url again
		// here rather than relying on whatever an earlier test left set.
		System.setProperty("CNSPAY_APP_URL", url);
		return new CnsPayAppConnector();
	}

	@Test
	public void requestMapGoesToCheckTransPageInEucKr() {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("actionType", "PY0");
		fields.put("PayMethod", "CHK_TRANS");
		fields.put("MID", MID);
		fields.put("GoodsName", "테스트 상품");
		CnsPayAppConnector connector = connector(standIn.url());
		connector.setRequestMap(fields);
		connector.requestAction();

		assertEquals("SI99", connector.getResultData("ResultCode"));
		assertEquals("/lite/checkTrans.jsp", PgStandIn.lastPath);
		assertEquals("테스트 상품", PgStandIn.lastFields.get("GoodsName"));
		// The connector, not the caller, filled in the TID, and it is 30 characters long;
		// GoodsName arriving unchanged shows the Korean text survived the encoding on the way out.
		assertEquals(30, PgStandIn.lastFields.get("TID").length());
	}

	@Test
	public void requestDataPaymentAndCancel() {
		CnsPayAppConnector pay = connector(standIn.url());
		pay.setRequestData(TestSupport.request("actionType", "PY0", "PayMethod", "CARD", "MID", MID));
		pay.addRequestData("Amt", "1004");
		pay.requestAction();
		assertEquals("SI99", pay.getResultData("ResultCode"));
		assertEquals("/lite/payProcess.jsp", PgStandIn.lastPath);
		String tid = pay.getResultData("TID");
		assertTrue(tid, tid.startsWith(MID + "0101"));

		CnsPayAppConnector cancel = connector(standIn.url());
		cancel.setRequestData(TestSupport.request("actionType", "CL0", "PayMethod", "CARD", "MID", MID, "TID", tid, "CancelAmt", "1004"));
		cancel.requestAction();
		assertEquals("0000", cancel.getResultData("ResultCode"));
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);
		assertEquals(tid, PgStandIn.lastFields.get("TID"));

		CnsPayAppConnector noType = connector(standIn.url());
		noType.addRequestData("MID", MID);
		noType.requestAction();
		assertEquals("JL10", noType.getResultData("ResultCode"));
	}

	@Test
	public void failedConnectionSendsNetCancelOrEndsInJL33() throws Exception {
		String encryptedAmt = new WebParamsCrypto(KEY).encrypt("1004");
		// failingOnceUrl drops the first connection after reading its first handshake message and
		// relays later connections to the server, so the payment fails while the follow-up cancel
		// gets through.
		CnsPayAppConnector failing = connector(TestSupport.failingOnceUrl(standIn, false));
		failing.setRequestData(TestSupport.request("actionType", "PY0", "PayMethod", "CARD", "MID", MID,
				"Amt", encryptedAmt, "EncodeKey", KEY, "MallIP", "127.0.0.1"));
		failing.requestAction();
		// JL32 together with a CL0 request to cancelProcess.jsp carrying CancelAmt 1004 shows that
		// the encrypted Amt was decrypted with EncodeKey before the net cancel was sent.
		assertEquals("JL32", failing.getResultData("ResultCode"));
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);
		assertEquals("CL0", PgStandIn.lastFields.get("actionType"));
		assertEquals("1004", PgStandIn.lastFields.get("CancelAmt"));

		CnsPayAppConnector refused = connector(TestSupport.refusedUrl());
		refused.setRequestData(TestSupport.request("actionType", "PY0", "PayMethod", "CARD", "MID", MID,
				"Amt", encryptedAmt, "EncodeKey", KEY, "MallIP", "127.0.0.1"));
		refused.requestAction();
		// refusedUrl gives a port nobody listens on, so the net cancel fails as well and the
		// result is JL33 rather than JL32.
		assertEquals("JL33", refused.getResultData("ResultCode"));
	}
}
