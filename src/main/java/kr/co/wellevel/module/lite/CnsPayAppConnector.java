/*
 * Sends one payment-gateway request and collects its reply. Request fields come from servlet
 * parameters, a caller-supplied map or single additions, and are kept in requestData.
 * requestAction then runs fixed stages in order: pick the endpoint from actionType and PayMethod,
 * build the message, POST it with commons-httpclient, and parse the pipe-delimited key=value reply
 * into resultData. A shared isOk flag stops later stages once one fails. A transport exception
 * instead triggers a cancel request to the cancel endpoint. Callers fill the request first, call
 * requestAction, then read fields through getResultData.
 */
package kr.co.wellevel.module.lite;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import kr.co.wellevel.module.lite.util.CnsPayUtils;
import kr.co.wellevel.module.lite.util.WebParamsCrypto;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * <pre>
 * 결제모듈 프로세스
 * </pre>
 * 
 */
public class CnsPayAppConnector {

	/**
	 * Starts as the base URL from the CNSPAY_APP_URL system property. setActionType replaces it
	 * with base plus endpoint path, and the net-cancel branch switches it to cancelUrl.
	 */
	private String serviceUrl; // 서비스 URL
	/**
	 * Values must be Strings, because makeRequestText and makeParam cast each value to String.
	 */
	private HashMap requestData;
	/**
	 * Holds both the JL error codes set locally and every key parsed from the server reply.
	 */
	private HashMap resultData;
	/**
	 * Once false, each remaining stage of requestAction is skipped; no shown code sets it back to
	 * true.
	 */
	private boolean isOk = true;
	/**
	 * Prefix on every log line so lines from one instance can be grouped.
	 */
	private String pid;
	/**
	 * Base URL plus the cancel path, set in setActionType before the endpoint path is appended;
	 * used only by the net-cancel branch.
	 */
	private String cancelUrl;
	private String logHome;
	/**
	 * Rebuilt before each log line and never read after printing.
	 */
	private StringBuffer temp;

	/**
	* <pre>
	* 결제모듈 프로세스 생성자
	* </pre>
	*/
	public CnsPayAppConnector() {
		requestData = new HashMap();
		resultData = new HashMap();
		pid = CnsPayUtils.getPID();
		// 서비스 호출 URL 설정
		serviceUrl = System.getProperty("CNSPAY_APP_URL", "https://203.0.113.10:6464");
		System.out.println("CnsPayAppConnector ver.20130307");
	}

	/**
	* <pre>
	* MAP형태 결제 요청 데이터 array setting.
	* </pre>
	* 
	* @param HashMap 요청데이터 Map
	* @return void
	*/
	public void setRequestMap(HashMap request) {
		// Keeps the caller's map object itself, so later TID and cancel fields are written into
		// that same map.
		requestData = request;
	}

	/**
	* <pre>
	* request객체를 통해서 전송된 데이터를 array setting
	* (getParameterMap()을 사용하는 경우 이 method를 사용합니다.
	* getParameter() method를 사용하는 경우에는 하기 내역을 setting하시기 바랍니다.
	* 
	* requestData.put("Field명","값"); 입니다.
	* EX) requestData.put("PayMethod",requet.getParameter("PayMethod")); )
	* </pre>
	* 
	* @param HttpServletRequest 서비스별 submit form
	* @return void
	*/
	public void setRequestData(HttpServletRequest request) {

		// The TreeMap copy sorts parameters by name.
		SortedMap sMap = Collections.synchronizedSortedMap(new TreeMap(request.getParameterMap()));

		synchronized (sMap) {
			Set temp = sMap.keySet();
			Object[] values = temp.toArray();

			for (int i = 0; i < temp.size(); i++) {
				String key = (String) values[i];
				String[] value = (String[]) sMap.get(key);
				// Only the first value of a repeated parameter is kept, e.g. a=1&a=2 gives "1".
				requestData.put(key, value[0]);
			} // end for
		} // end synchronized

		// A TID is pre-set for everything but cancels and escrow. For PY0, makeRequestText
		// generates it again, so the later TID is the one sent.
		if (!"CL0".equals(requestData.get("actionType")) && !"ESCROW".equals(requestData.get("PayMethod"))) {
			requestData.put("TID", generateTID((String) requestData.get("MID"), (String) requestData.get("PayMethod")));
		}
	}

	/**
	* <pre>
	* CNSPAY Lite 표준규격 이외의 항목을 추가하는 경우 아래 함수를 이용하여 전송합니다.
	* addRequestData("추가필드명","추가필드데이터");이며,
	*
	* EX) addRequestData("test","테스트");
	* </pre>
	* 
	* @param String field명
	* @param String field값
	* @return void
	*/
	public void addRequestData(String key, String value) {
		// Overwrites any existing value under the same key, including standard fields.
		requestData.put(key, value);
	}

	/**
	* <pre>
	* CnsPay server로 전문을 송신하고 수신단 처리를 합니다.
	* </pre>
	* 
	* @return void
	*/ 
	public void requestAction() {
		String requestMessage = "";
		String resultMessage = "";

		//1. actionType 확인 및 URL 설정
		if (isOk) {
			try {
				// PayMethod is concatenated with "", so a missing PayMethod becomes "null" and,
				// for PY0, falls to the default approval endpoint.
				setActionType((String) requestData.get("actionType"),
						requestData.get("PayMethod") + "");
				temp = new StringBuffer();
				temp.append(pid).append("파라메터 체크 :: 정상");
				System.out.println(temp.toString());
			} catch (Exception e) {
				// CNSPAY_10 is thrown only for a null actionType and maps to JL10. Any other
				// exception maps to JL11.
				if ("CNSPAY_10".equals(e.getMessage())) {
					resultData.put("ResultCode", "JL10");
					resultData.put("ResultMsg", "actionType 설정이 잘못되었습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL10] actionType 설정이 잘못되었습니다.");
					System.out.println(temp.toString());
				} else {
					resultData.put("ResultCode", "JL11");
					resultData.put("ResultMsg", "요청페이지 파라메터가 잘못되었습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL11] 요청페이지 파라메터가 잘못되었습니다.");
					System.out.println(temp.toString());
				}
				isOk = false;
			}
		}
		//2. 전문생성
		if (isOk) {
			try {
				requestMessage = makeRequestText(requestData);
			} catch (Exception e) {
				e.printStackTrace();
				resultData.put("ResultCode", "JL20");
				resultData.put("ResultMsg", "전문생성중 오류가 발생하였습니다.");
				isOk = false;
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL20] 전문생성중 오류가 발생하였습니다.");
				System.out.println(temp.toString());
			}
		}
		//3. Cnspay 서버와 통신
		if (isOk) {
			try {
				// A non-200 reply comes back as "FAIL_<status>" with JL34 already stored. This
				// branch replaces it with JL30, e.g. a message ending "FAIL_500".
				resultMessage = connectToServer();
				if (resultMessage.startsWith("FAIL")) {
					resultData.put("ResultCode", "JL30");
					resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다. " + resultMessage);
					isOk = false;
				} else {
					temp = new StringBuffer();
					temp.append(pid).append("PGWEB 통신 :: 정상");
					System.out.println(temp.toString());
				}
			} catch (Exception e) {
				// 망상취소 처리
				WebParamsCrypto crypto = new WebParamsCrypto((String) requestData.get("EncodeKey"));
				// Any exception from the send (timeout, I/O, a null body) sends a net cancel. It
				// re-sends the same data as CL0 to the cancel endpoint, with the amount decrypted
				// from Amt using EncodeKey.
				serviceUrl = cancelUrl;
				requestData.put("actionType", "CL0");
				requestData.put("CancelIP", requestData.get("MallIP"));
				requestData.put("CancelAmt", crypto.decrypt((String) requestData.get("Amt")));
				requestData.put("CancelMsg", "NICE_NET_CANCEL");
				requestData.put("PartialCancelCode", "0");

				// JL32 means the cancel was sent without an exception and JL33 means it also
				// failed. The cancel reply itself is not parsed.
				String resultCode = "JL32";
				String resultMsg = "PGWEB서버 통신중 오류가 발생하였습니다. (NET_CANCEL)";
				try {
					requestMessage = makeRequestText(requestData);
					resultMessage = connectToServer();
				} catch (Exception ee) {
					System.out.println("망상취소 오류 : " + ee.getMessage());
					ee.printStackTrace();
					resultCode = "JL33";
					resultMsg = "네트웍이 불안정으로 승인 실패하였습니다. 결제가 비 정상 처리 될 수 있으니 거래내역을 반드시 확인해주십시오.";
				}
				resultData.put("ResultCode", resultCode);
				resultData.put("ResultMsg", resultMsg);
				isOk = false;
			}
		}
		// 수신전문 파싱처리
		if (isOk) {
			try {
				// Reached only after a non-FAIL reply, so resultData gains the server's own
				// ResultCode and ResultMsg.
				parseResult(resultMessage);
				temp = new StringBuffer();
				temp.append(pid).append("수신 전문 처리 :: 정상");
				System.out.println(temp.toString());
			} catch (Exception e) {
				// CNSPAY_41 is thrown only for a null reply. Any other parsing error, such as a
				// segment without '=', becomes JL40.
				if ("CNSPAY_41".equals(e.getMessage())) {
					resultData.put("ResultMsg", "JL41");
					resultData.put("ResultMsg", "응답전문이 없습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL41] 응답전문이 없습니다.");
					System.out.println(temp.toString());
				} else {
					resultData.put("ResultCode", "JL40");
					resultData.put("ResultMsg", "응답전문 처리 중 오류가 발생하였습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL40] 응답전문 처리 중 오류가 발생하였습니다.");
					System.out.println(temp.toString());
				}
				isOk = false;
			}
		}
		if (isOk) {
			temp = new StringBuffer();
			temp.append(pid).append("RESULT :: [").append(resultData.get("ResultCode"));
			temp.append("] ").append(resultData.get("ResultMsg"));
			System.out.println(temp.toString());
			temp = new StringBuffer();
			temp.append(pid).append("End CnsPay");
			System.out.println(temp.toString());
		}
	}

	/**
	* <pre>
	* CnsPay server에서 수신한 데이터중 각파라메터의 값을 반환합니다.
	* getResultData("field명")형태이며 서비스별로 응답데이터는 API 가이드를 참조하십시오.
	*
	* EX) getResultData("ResultCode")
	* </pre>
	* 
	* @param String 파라메터명
	* @return String
	*/
	public String getResultData(String key) {
		// A missing key returns "" rather than null.
		if (resultData.get(key) == null) {
			return "";
		} else {
			// Amt is normalised through Integer.parseInt, e.g. "0001000" becomes "1000". A
			// non-numeric amount throws NumberFormatException to the caller.
			if ("Amt".equals(key)) {
				if (resultData.get(key) == null || "null".equals(resultData.get(key)) || "".equals(resultData.get(key))) {
					return "0";
				} else {
					return "" + Integer.parseInt("" + resultData.get(key));
				}
			} else {
				return (String) resultData.get(key);
			}
		}
	}
	// Action type에 따른 URL 생성
	private void setActionType(String type, String paymethod) throws Exception {
		// Runs before anything else uses serviceUrl, so a null actionType fails before any URL is
		// built.
		if (type == null) {
			throw new Exception("CNSPAY_10");
		}
		StringBuffer builder = new StringBuffer();
		builder.append(serviceUrl);
		cancelUrl = serviceUrl + "/lite/cancelProcess.jsp";

		System.out.println("type : " + type + "  paymethod : " + paymethod);

		// CL0 selects cancel and PY0 selects the endpoint by PayMethod. Any other actionType
		// appends no path, leaving serviceUrl as the bare base URL.
		if ("CL0".equals(type)) {
			builder.append("/lite/cancelProcess.jsp");
			temp = new StringBuffer();
			temp.append(pid).append("전문 type :: 취소 요청");
			System.out.println(temp.toString());
		} else if ("PY0".equals(type)) {
			// payMethod 비교
			if ("CASHRCPT".equals(paymethod)) { // 현금영수증 발급
				builder.append("/lite/cashReceiptProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 현금영수증 요청");
				System.out.println(temp.toString());
			} else if ("BILL".equals(paymethod)) { // 빌링
				builder.append("/lite/billingProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 빌링 요청");
				System.out.println(temp.toString());
			} else if ("BILLKEY".equals(paymethod)) { // 빌키발급
				builder.append("/lite/billkeyProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 빌키 발급 요청");
				System.out.println(temp.toString());
			} else if ("ESCROW".equals(paymethod)) { // 에스크로
				builder.append("/lite/escrowProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 에스크로 요청");
				System.out.println(temp.toString());
			} else if ("MOBILE_AUTH".equals(paymethod)) { // 모바일 인증
				builder.append("/lite/mobileAuth.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 모바일 인증 요청");
				System.out.println(temp.toString());
				System.out.println(temp.toString());
			} else if ("MOBILE_BILL".equals(paymethod)) { // 모바일 결제
				builder.append("/lite/mobileBill.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 모바일 결제 요청");
				System.out.println(temp.toString());
				System.out.println(temp.toString());
			} else if ("MOBILE_BILLING".equals(paymethod)) { // 모바일 빌링
				builder.append("/lite/mobileBillingProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 모바일 빌링 요청");
				System.out.println(temp.toString());
				System.out.println(temp.toString());
			} else if ("MOBILE_AUTH_REQ".equals(paymethod)) {
				builder.append("/lite/mobileConfirmRequest.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 모바일 본인인증 요청");
				System.out.println(temp.toString());
				System.out.println(temp.toString());
			} else if ("MOBILE_AUTH_RES".equals(paymethod)) {
				builder.append("/lite/mobileConfirmResult.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 모바일 본인인증 결과");
				System.out.println(temp.toString());
				System.out.println(temp.toString());
			} else if ("CARD_ARS".equals(paymethod)) {
				builder.append("/lite/cardArsProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 신용카드 ARS 요청");
				System.out.println(temp.toString());
				System.out.println(temp.toString());
			} else if ("MOBILE_AUTH_NS".equals(paymethod)) {
				builder.append("/lite/mobileAuth_NS.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 핸드폰 인증 요청");
				System.out.println(temp.toString());
				System.out.println(temp.toString());
			} else if ("OM_SUB_INS".equals(paymethod)) {
				builder.append("/lite/payproxy/subMallSetProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 서브몰 등록");
				System.out.println(temp.toString());
				System.out.println(temp.toString());
			} else if ("OM_SUB_PAY".equals(paymethod)) {
				builder.append("/lite/payproxy/subMallIcheProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 서브몰 지급대행 입금");
				System.out.println(temp.toString());
				System.out.println(temp.toString());
			} else if ("CHK_TRANS".equals(paymethod)) {		// 거래 확인 API 연동
				builder.append("/lite/checkTrans.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 거래 확인 요청");
				System.out.println(temp.toString());
			} else {
				// Unlisted methods such as CARD, BANK or VBANK go to the general approval
				// endpoint.
				builder.append("/lite/payProcess.jsp");
				temp = new StringBuffer();
				temp.append(pid).append("전문 type :: 승인 요청");
				System.out.println(temp.toString());
			}
		}
		// Overwrites the base URL, so a second call on this instance would append a path to an
		// already-full URL.
		serviceUrl = builder.toString();
	}
	// 실제 데이터를 전송하는 전문을 생성.

	private String makeRequestText(HashMap requestData) throws Exception {
		// For payment requests this replaces the TID set in setRequestData with a freshly timed
		// one.
		if ("PY0".equals(requestData.get("actionType")) && !"ESCROW".equals(requestData.get("PayMethod"))) {
			requestData.put("TID", generateTID((String) requestData.get("MID"), (String) requestData.get("PayMethod")));
		}
		temp = new StringBuffer();
		temp.append(pid).append("송신 전문 상세 내역 ===============");
		System.out.println(temp.toString());
		StringBuffer data = new StringBuffer();
		// Keys come out in HashMap order, which is unspecified.
		Set tempSet = requestData.keySet();
		Object[] values = tempSet.toArray();
		for (int i = 0; i < tempSet.size(); i++) {
			String key = (String) values[i];
			String value = (String) requestData.get(key);
			// 암호화 키는 로그에 남기지 않음
			String logValue = "EncodeKey".equals(key) ? "****" : value;
			System.out.println("key : " + key + " value : " + logValue);
			data.append(key).append("=");
			// Each pair is EUC-KR URL-encoded and the result ends with a trailing '&'. A null
			// value makes URLEncoder throw, giving JL20. The POST body is built separately by
			// makeParam, not from this string.
			data.append(URLEncoder.encode(value, "euc-kr")).append("&");
			temp = new StringBuffer();
			temp.append(pid).append(" - ").append(key);
			temp.append(" : ").append(logValue);
			System.out.println(temp.toString());
		}
		System.out.println(pid + "전문 생성 :: 정상");
		System.out.println(pid + "송신 전문 상세 내역 끝=============");
		return data.toString();
	}
	// 서버에 접속해서 전문을 송신하고 수신.
	private String connectToServer() throws Exception {

		String returnStr = null;
		HttpClient client = new HttpClient();

		// Connection Timeout, Socket Timeout 설정
		client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
		client.getHttpConnectionManager().getParams().setSoTimeout(25000);

		System.out.println("serviceUrl : " + serviceUrl);

		PostMethod postMethod = new PostMethod(serviceUrl);
		NameValuePair[] params = makeParam();

		try {
			postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=EUC-KR");
			// The form body comes from makeParam, which sends null values as empty strings.
			postMethod.setRequestBody(params);

			int statusCode = 0;
			// A timeout stores JL33 and is rethrown. requestAction's net-cancel branch then
			// overwrites the code with JL32 or JL33.
			try {
				statusCode = client.executeMethod(postMethod);
			} catch (SocketTimeoutException ste) {

				resultData.put("ResultCode", "JL33");
				resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.(Connect fail)");
				isOk = false;
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL33] PGWEB서버 통신중 오류가 발생하였습니다.");
				System.out.println(temp.toString());
				throw ste;
			}
			// Only status 200 counts as a reply; any other status returns the FAIL_ marker instead
			// of throwing.
			if (statusCode == 200) {
				returnStr = postMethod.getResponseBodyAsString();
				System.out.println("결제 결과 수신 OK");
			} else {

				resultData.put("ResultCode", "JL34");
				resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.(Connect fail)");
				isOk = false;
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL34] PGWEB서버 통신중 오류가 발생하였습니다.");
				System.out.println(temp.toString());
				return "FAIL_" + statusCode;
			}
		} catch (Exception e) {
			// The exception is logged and rethrown unchanged. The finally block releases the
			// connection on every path.
			e.printStackTrace();
			throw e;
		} finally {
			postMethod.releaseConnection();
		}

		// Surrounding whitespace is trimmed so the last value does not carry a trailing newline.
		return returnStr.trim();
	}
	// 파라미터를 담음.

	private NameValuePair[] makeParam() throws Exception {
		Set keySet = requestData.keySet();
		// The array has exactly one slot per key, filled in the map's iteration order.
		NameValuePair[] params = new NameValuePair[keySet.size()];

		Iterator iter = keySet.iterator();
		int i = 0;

		while (iter.hasNext()) {
			String keyString = (String) iter.next();
			String value = "";

			if (requestData.get(keyString) != null) {
				value = (String) requestData.get(keyString);
			}
			params[i] = new NameValuePair(keyString, value);
			i++;
		}
		return params;
	}
	// 수신받은 전문을 파싱

	private void parseResult(String resultMessage) throws Exception {
		if (resultMessage == null) {
			throw new Exception("CNSPAY_41");
		}
		temp = new StringBuffer();
		temp.append(pid).append("수신전문 [").append(resultMessage).append("]");
		System.out.println(temp.toString());
		// Splits on '|' and then at the first '=' of each segment. For example,
		// "ResultCode=3001|ResultMsg=OK" gives two entries, and values may themselves contain '='.
		// An empty reply or a segment without '=' makes substring throw.
		String[] parsedArr = resultMessage.split("\\|");
		temp = new StringBuffer();
		temp.append(pid).append("수신 전문 상세 내역 ===============");
		System.out.println(temp.toString());
		for (int i = 0; i < parsedArr.length; i++) {
			String key = parsedArr[i].substring(0, parsedArr[i].indexOf("="));
			String value = parsedArr[i].substring(parsedArr[i].indexOf("=") + 1);
			temp = new StringBuffer();
			temp.append(pid).append(" - ").append(key);
			temp.append(" : ").append(value);
			System.out.println(temp.toString());
			// A repeated key keeps its last value.
			resultData.put(key, value);
		}
	}
	// TID 생성

	private String generateTID(String mid, String svcCd) {
		// The TID is mid, then a two-digit service code, "01", the yyMMddHHmmss time, and four
		// nanoTime digits, so it is 20 characters longer than mid. For nanoTime 123456789012345
		// the digits are "7890".
		long mills = System.currentTimeMillis();
		long nano = System.nanoTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");

		String nanoText = String.valueOf(nano);
		int len = nanoText.length();

		StringBuffer sb = new StringBuffer();
		sb.append(mid);
		sb.append(getSvcCd(svcCd));
		sb.append("01");
		sb.append(dateFormat.format(new Date(mills)));
		sb.append(nanoText.substring(len - 9, (len - 9) + 4));

		return sb.toString();
	}
	// 서비스 코드 리턴

	private String getSvcCd(String svcCd) {
		// CELLPHONE and MOBILE_BILLING share "05", and any other or null method gives "00".
		if ("CARD".equals(svcCd)) {
			return "01";
		} else if ("BANK".equals(svcCd)) {
			return "02";
		} else if ("VBANK".equals(svcCd)) {
			return "03";
		} else if ("CELLPHONE".equals(svcCd)) {
			return "05";
		} else if ("MOBILE_BILLING".equals(svcCd)) {
			return "05";
		} else {
			return "00";
		}
	}
}
