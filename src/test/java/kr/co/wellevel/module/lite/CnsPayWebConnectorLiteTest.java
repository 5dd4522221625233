/*
 * Checks CnsPayWebConnectorLite, giving each connector a fresh settings home that points at the
 * given url. Payment, cancel and TID info each reach their page, a missing actionType gives JL10,
 * and a log path that is a plain file gives JL02. When the first connection is dropped, a CL0 net
 * cancel is sent, yet the result is JL31.
 */
package kr.co.wellevel.module.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.log4j.Logger;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.PgStandIn;

public class CnsPayWebConnectorLiteTest {

	private static final String MID = "testmall01";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@ClassRule
	public static TestSupport.StandIn standIn = new TestSupport.StandIn();

	private static CnsPayWebConnectorLite connector(String url, String... fields) throws Exception {
		CnsPayWebConnectorLite connector = new CnsPayWebConnectorLite();
		// Each call writes its own settings file into a new temp folder, so connectors never share
		// a home or its log folder.
		connector.setCnsPayHome(TestSupport.home(folder.newFolder(), url));
		connector.setRequestData(TestSupport.request(fields));
		return connector;
	}

	@Test
	public void paymentCancelAndInfo() throws Exception {
		String url = standIn.url();
		CnsPayWebConnectorLite pay = connector(url, "actionType", "PY0", "PayMethod", "CARD", "MID", MID, "Amt", "1004");
		pay.requestAction();
		assertEquals("SI99", pay.getResultData("ResultCode"));
		assertEquals("/lite/payProcess.jsp", PgStandIn.lastPath);
		String tid = pay.getResultData("TID");
		assertEquals(30, tid.length());
		assertTrue(tid, tid.startsWith(MID + "0101"));

		CnsPayWebConnectorLite cancel = connector(url, "actionType", "CL0", "PayMethod", "CARD", "MID", MID, "TID", tid, "CancelAmt", "1004");
		cancel.requestAction();
		assertEquals("0000", cancel.getResultData("ResultCode"));
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);
		assertEquals(tid, PgStandIn.lastFields.get("TID"));

		CnsPayWebConnectorLite info = connector(url, "actionType", "CI0", "PayMethod", "TID_INFO", "MID", MID, "TID", tid);
		info.requestAction();
		assertEquals("0000", info.getResultData("ResultCode"));
		assertEquals("/lite/tidInfoProcess.jsp", PgStandIn.lastPath);
		assertEquals(tid, PgStandIn.lastFields.get("TID"));

		CnsPayWebConnectorLite noType = connector(url, "MID", MID, "Amt", "1000");
		noType.requestAction();
		assertEquals("JL10", noType.getResultData("ResultCode"));

		// 로그 파일을 만들 수 없는 로그 폴더: JL02 (CnsPayLogUtil 이 파일을 새로 열도록 기존 것을 뗀다)
		Logger.getLogger("CnsPay").removeAllAppenders();
		CnsPayWebConnectorLite noLog = new CnsPayWebConnectorLite();
		// newFile returns an ordinary file, so using it as the log folder means no log file can be
		// created inside it.
		noLog.setLogHome(folder.newFile().getPath());
		noLog.setCnsPayHome(TestSupport.home(folder.newFolder(), url));
		// JL02 is already reported after setCnsPayHome, before any request is made.
		assertEquals("JL02", noLog.getResultData("ResultCode"));
	}

	@Test
	public void failedConnectionSendsNetCancelAndEndsInJL31() throws Exception {
		CnsPayWebConnectorLite pay = connector(TestSupport.failingOnceUrl(standIn, false),
				"actionType", "PY0", "PayMethod", "CARD", "MID", MID, "Amt", "1004", "MallIP", "127.0.0.1");
		pay.requestAction();
		// For the same failure, Lite ends in JL31 where CnsPayWebConnector ends in JL32; the net
		// cancel still goes out with CancelAmt 1004 and NetCancelCode 1.
		assertEquals("JL31", pay.getResultData("ResultCode"));
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);
		assertEquals("CL0", PgStandIn.lastFields.get("actionType"));
		assertEquals("1004", PgStandIn.lastFields.get("CancelAmt"));
		assertEquals("1", PgStandIn.lastFields.get("NetCancelCode"));
	}
}
