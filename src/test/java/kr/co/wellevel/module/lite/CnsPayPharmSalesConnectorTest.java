package kr.co.wellevel.module.lite;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.PgStandIn;

public class CnsPayPharmSalesConnectorTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@ClassRule
	public static TestSupport.StandIn standIn = new TestSupport.StandIn();

	@Test
	public void eachRegistrationGoesToItsPage() throws Exception {
		String home = TestSupport.home(folder.newFolder(), standIn.url());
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
	}
}
