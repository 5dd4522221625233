/*
 * Runs one card payment and then cancels it using the TID that the payment returned. Each step
 * uses its own connector, and both point at the same settings home. The cancel needs the payment's
 * result, so the two calls must stay in this order.
 */
import kr.co.wellevel.module.lite.CnsPayWebConnector;

/**
 * 카드 결제 후 같은 TID 를 취소하는 예제.
 * 실행: java -cp "target/classes:target/lib/*" examples/PayExample.java <CnsPayHome 디렉터리>
 */
public class PayExample {

	public static void main(String[] args) {
		// With no argument the relative conf directory is used, which resolves against the working
		// directory.
		String home = args.length > 0 ? args[0] : "conf";

		CnsPayWebConnector pay = new CnsPayWebConnector();
		pay.setCnsPayHome(home);
		pay.addRequestData("actionType", "PY0");
		pay.addRequestData("PayMethod", "CARD");
		pay.addRequestData("MID", "testmall01");
		pay.addRequestData("Amt", "1004");
		pay.addRequestData("GoodsName", "테스트 상품");
		pay.addRequestData("BuyerName", "홍길동");
		pay.requestAction();
		String tid = pay.getResultData("TID");
		System.out.println("결제 ResultCode=" + pay.getResultData("ResultCode") + " ResultMsg=" + pay.getResultData("ResultMsg"));
		// CancelAmt further down repeats this payment's Amt of 1004.
		System.out.println("결제 TID=" + tid + " (" + tid.length() + "자리) Amt=" + pay.getResultData("Amt"));

		CnsPayWebConnector cancel = new CnsPayWebConnector();
		cancel.setCnsPayHome(home);
		cancel.addRequestData("actionType", "CL0");
		cancel.addRequestData("PayMethod", "CARD");
		cancel.addRequestData("MID", "testmall01");
		// The TID read from the payment result is what ties this cancel to that transaction.
		cancel.addRequestData("TID", tid);
		cancel.addRequestData("CancelAmt", "1004");
		cancel.addRequestData("CancelMsg", "고객 요청");
		cancel.requestAction();
		System.out.println("취소 ResultCode=" + cancel.getResultData("ResultCode") + " ResultMsg=" + cancel.getResultData("ResultMsg"));
	}
}
