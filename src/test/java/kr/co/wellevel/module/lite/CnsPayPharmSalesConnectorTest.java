/*
 * Runs CnsPayPharmSalesConnector against the local HTTPS server, using a settings home from
 * TestSupport.home whose CNSPAY_URL points at that server. One test checks that each registration
 * actionType lands on its own page under /pharm/inf, that a missing actionType gives JL10, and
 * that EncodeKey is masked in console output. The other checks that a dropped first connection
 * leads to a CL0 net cancel sent to /lite/cancelProcess.jsp and ends in JL32.
 */
package kr.co.wellevel.module.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.PgStandIn;

public class CnsPayPharmSalesConnectorTest {

	private static final String KEY = "00112233445566778899aabbccddeeff";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@ClassRule
	public static TestSupport.StandIn standIn = new TestSupport.StandIn();

	@Test
	public void eachRegistrationGoesToItsPage() throws Exception {
		String home = TestSupport.home(folder.newFolder(), standIn.url());
		// Each row pairs an actionType with the page it must reach; the loop builds a fresh
		// connector for every row so no request data carries over from the previous one.
		String[][] cases = {
			{"REG", "/pharm/inf/reg.jsp"},
			{"CHG", "/pharm/inf/chg.jsp"},
			{"PHARMCD_CAN", "/pharm/inf/pharmcd_can.jsp"},
			{"SALES_ADD", "/pharm/inf/sales_add.jsp"},
			{"SALES_DEL", "/pharm/inf/sales_del.jsp"},
		};
		for (String[] c : cases) {
			CnsPayPharmSalesConnector connector = new CnsPayPharmSalesConnector();
			connector.setCnsPayHome(home);
			connector.setRequestData(TestSupport.request("actionType", c[0], "PharmCd", "P0001", "PharmNm", "행복약국"));
			connector.requestAction();
			assertEquals(c[0], "0000", connector.getResultData("ResultCode"));
			assertEquals(c[0], c[1], PgStandIn.lastPath);
			assertEquals(c[0], "행복약국", PgStandIn.lastFields.get("PharmNm"));
		}
		CnsPayPharmSalesConnector noType = new CnsPayPharmSalesConnector();
		noType.setCnsPayHome(home);
		noType.addRequestData("PharmCd", "P0001");
		noType.requestAction();
		assertEquals("JL10", noType.getResultData("ResultCode"));

		// 암호화 키는 콘솔에 찍히지 않는다 (같은 JVM 의 스탠드인도 받은 필드를 찍는다)
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the printed fields can be inspected; the finally
		// restores the console even if requestAction throws.
		System.setOut(new PrintStream(out, true));
		CnsPayPharmSalesConnector keyed = new CnsPayPharmSalesConnector();
		try {
			keyed.setCnsPayHome(home);
			keyed.setRequestData(TestSupport.request("actionType", "REG", "PharmCd", "P0001", "EncodeKey", KEY));
			keyed.requestAction();
		} finally {
			System.setOut(console);
		}
		assertEquals("0000", keyed.getResultData("ResultCode"));
		// The key must appear only as four asterisks, and the raw KEY must not appear after any
		// value label anywhere in the captured output.
		assertTrue(out.toString().contains("key : EncodeKey value : ****"));
		assertFalse(out.toString().contains("value : " + KEY));
	}

	@Test
	public void failedConnectionSendsNetCancelToTheCancelPage() throws Exception {
		CnsPayPharmSalesConnector connector = new CnsPayPharmSalesConnector();
		// This home's CNSPAY_URL is the relay whose first connection drops, so only the later
		// cancel connection reaches the server.
		connector.setCnsPayHome(TestSupport.home(folder.newFolder(), TestSupport.failingOnceUrl(standIn, false)));
		connector.setRequestData(TestSupport.request("actionType", "REG", "PharmCd", "P0001", "MallIP", "127.0.0.1"));
		connector.requestAction();
		assertEquals("JL32", connector.getResultData("ResultCode"));
		assertEquals("/lite/cancelProcess.jsp", PgStandIn.lastPath);
		assertEquals("CL0", PgStandIn.lastFields.get("actionType"));
	}
}
