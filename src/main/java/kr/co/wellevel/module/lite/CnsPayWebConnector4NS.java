/*
 * Sends one payment-gateway request over HTTPS as a form-encoded POST and turns the pipe-delimited
 * key=value reply into a result map. A caller sets up the connector (home directory for properties
 * and logging, optional URL and timeout) and fills requestData from a servlet request or key by
 * key. It then calls requestAction, which may generate a TID, chooses the endpoint from actionType
 * and PayMethod, posts the data and parses the reply into resultData, read back through
 * getResultData. Each stage runs only while the shared isOk flag is true; a failure stores
 * ResultCode and ResultMsg and later stages are skipped. If the HTTP exchange throws, a net-cancel
 * request is posted to the cancel page with the same request data.
 */
package kr.co.wellevel.module.lite;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.servlet.http.HttpServletRequest;

import kr.co.wellevel.module.lite.util.CnsPayLogUtil;
import kr.co.wellevel.module.lite.util.CnsPayProperties;
import kr.co.wellevel.module.lite.util.CnsPayUtils;
import kr.co.wellevel.module.lite.util.WebParamsCrypto;

import org.apache.log4j.Logger;

/**
 * Holds all per-transaction state in plain HashMaps with no locking, and requestNetCancel rewrites
 * requestData in place, so the state left after a call carries into any later use of the same
 * instance.
 */
public class CnsPayWebConnector4NS {
	private Logger log;
	private String serviceUrl;
	private HashMap<String, String> requestData;
	private HashMap<String, String> resultData;
	private CnsPayProperties cnsProps;
	/**
	 * Starts true in the constructor and is only ever set to false afterwards; once false, every
	 * remaining stage of requestAction is skipped.
	 */
	private boolean isOk;
	/**
	 * Obtained once per instance and prefixed to every log line by getTID, so all lines of one
	 * transaction can be grouped.
	 */
	private String pid;
	private String cancelUrl;
	private String logHome;
	/**
	 * Scratch buffer that seteAcquReqParam and connectToServer4NS each replace with a fresh one
	 * before use.
	 */
	private StringBuffer temp;
	/**
	 * Read from requestData at the start of requestAction so requestNetCancel can decrypt a
	 * non-numeric Amt with it.
	 */
	private String EncodeKey;
	/**
	 * Empty means setActionType falls back to the CNSPAY_URL property.
	 */
	private String CNSPAY_URL = "";
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private int READ_TIME_OUT = 20000;
	private String CRYPTO_YN = "N";
	
	public CnsPayWebConnector4NS() {
		isOk = true;
		requestData = new HashMap();
		resultData = new HashMap();
		this.pid = CnsPayUtils.getPID();
	}
	
	/**
	 * The timeout has a floor of 20000 ms: 5000 gives 20000, while 30000 is kept as 30000.
	 */
	public void setTimeoutMilliSecond(int time) {
		if(time < 20000)
			READ_TIME_OUT = 20000;
		else 
			READ_TIME_OUT = time;
	}
	
	public void setCnspayUrl(String cnspayUrl) {
		CNSPAY_URL = cnspayUrl;
	}
	
	/**
	 * Uses the current logHome, so setLogHome (or setCnsPayHome) must run first or the logger is
	 * built with a null path; a failure stores JL02 and clears isOk.
	 */
	public void setLogSeverity(String logSeverity) {
		try {
			log = CnsPayLogUtil.getInstance().getLogger("CnsPay", logHome, logSeverity);
		} catch (Exception e) {
			e.printStackTrace();
			resultData.put("ResultCode", "JL02");
			resultData.put("ResultMsg", "로그 설정 중 오류가 발생했습니다.");
			isOk = false;
		}
	}
	
	public void setLogHome(String logPath) {
		logHome = logPath;
	}
	
	/**
	 * Order matters: logHome defaults to path + "/log" only when setLogHome was not called
	 * earlier, e.g. "/opt/pay" gives "/opt/pay/log". A properties failure stores JL01 and skips
	 * logger setup; the Step 1 lines are dropped silently when no logger exists.
	 */
	public void setCnsPayHome(String path) {
		try {
			cnsProps = new CnsPayProperties(path);
		} catch (Exception e) {
			resultData.put("ResultCode", "JL01");
			resultData.put("ResultMsg", "CnsPayHome directory 설정 오류입니다.");
			isOk = false;
		}
		
		if (isOk) {
			if (logHome == null)	logHome = path + "/log";
			
			try {
				log = CnsPayLogUtil.getInstance().getLogger("CnsPay", logHome, cnsProps.getProperty("LOG_SEVERITY"));
			} catch (Exception e) {
				e.printStackTrace();
				resultData.put("ResultCode", "JL02");
				resultData.put("ResultMsg", "로그 설정 중 오류가 발생했습니다.");
				isOk = false;
			}
			
			this.temp = new StringBuffer();	
			
			logInfo("[Step 1] CNSPay-Lite Setting Information!!");
			logInfo("# Version :  " + CnsPayUtils.getCnsPayVersion());
			logInfo("# Log-Path :  " + logHome);
			logInfo("# Config-Path :  " + path);
		}
	}
	
	public void setRequestData(HttpServletRequest request) {
		logInfo("[Step 2] Set request information!");	 

		// The TreeMap puts parameter names in sorted order; holding the wrapper's lock while
		// iterating is what Collections requires for synchronized maps.
		SortedMap sMap = Collections.synchronizedSortedMap(new TreeMap(request.getParameterMap()));
	    synchronized (sMap) {
	        Set temp = sMap.keySet();
	    	
	    	Object[] values = temp.toArray();
	    	for (int i = 0; i < temp.size(); i++) {
	    		String key = (String)values[i];
	    		String[] value = (String[])sMap.get(key);
	    		
				// Only the first value of a repeated parameter is kept, e.g. a=1&a=2 stores "1";
				// an existing entry with the same key is overwritten.
				requestData.put(key, value[0]);
			}
	    }
	}
	
	/**
	 * Overwrites any value with the same key, so calling it after setRequestData overrides form
	 * values.
	 */
	public void addRequestData(String key, String value) {
		requestData.put(key, value);
	}
	
	/**
	 * Validates up to five rows of {MID, TID, Amt, AppDt, StateCd} and packs them into one
	 * AcquReqData string for an acquisition request. The result starts with "FAIL_" or "SUCCESS_";
	 * on failure isOk is cleared, so a later requestAction does nothing. An empty array passes,
	 * giving AcquReqCnt "0" and an empty AcquReqData, which makeRequestText then leaves out.
	 */
	public String seteAcquReqParam(String[][] paramArr, Boolean isAcquCancel)
	{
		temp = new StringBuffer();
		
		if (paramArr == null || paramArr.length > 5) {
			this.isOk = false;
			return "FAIL_요청 파라미터가 잘못들어왔습니다.";
		}
		
		for(int i=0; i<paramArr.length; i++) {
			if (paramArr[i].length != 5) {
				this.isOk = false;
				return "FAIL_요청 파라미터가 잘못들어왔습니다.";
			}
			
			String MID = paramArr[i][0];
			String TID = paramArr[i][1];
			String Amt = paramArr[i][2];
			String AppDt = paramArr[i][3];
			String StateCd = paramArr[i][4];
			
			if (MID.length() != 10) {
				this.isOk = false;
				return "FAIL_" + (i+1) + "번째 파라미터의 MID가 잘못되었습니다.";
			}
			
			if (TID.length() != 30) {				
				this.isOk = false;
				return "FAIL_" + (i+1) + "번째 파라미터의 TID가 잘못되었습니다.";
			}
			
			// Amount must be one to twelve digits with no sign or separator, e.g. "1000" passes
			// and "1,000" fails.
			if (!Pattern.matches("^[0-9]+$", Amt) || Amt.length() > 12) {				
				this.isOk = false;
				return "FAIL_" + (i+1) + "번째 파라미터의 거래금액이 잘못되었습니다.";
			}
			
			if (AppDt.length() != 8) {				
				this.isOk = false;
				return "FAIL_" + (i+1) + "번째 파라미터의 승인일자가 잘못되었습니다.";
			}
			
			if (StateCd == null || !(StateCd.equals("A") || StateCd.equals("C") || StateCd.equals("P"))) {
				this.isOk = false;
				return "FAIL_" + (i+1) + "번째 파라미터의 거래구분코드는 ['A' : 승인, 'C' : 전체취소, 'P' : 부분취소] 입니다.";
			}
			
			// Each row is packed without delimiters: 10-char MID, 30-char TID, amount, 8-char date
			// and one-letter state code.
			temp.append(MID).append(TID).append(Amt).append(AppDt).append(StateCd);
			
			// The dash goes only between rows, so three rows give two dashes and no trailing one.
			if (i+1 != paramArr.length) {
				temp.append("-");
			}
		}
		
		String AcquReqData = temp.toString();
		
		this.addRequestData("AcquReqFlag", "RQ");
		// true sends "AC" and false sends "AR".
		this.addRequestData("AcquCancelFlag", isAcquCancel ? "AC" : "AR");
		this.addRequestData("AcquReqCnt", String.valueOf(paramArr.length));
		this.addRequestData("AcquReqData", AcquReqData);
		
		return "SUCCESS_" + (isAcquCancel ? "매입취소" : "매입") + "요청 파라미터 세팅 완료";
	}
	
	/**
	 * Encrypts plainText with encodeKey and stores the ciphertext in requestData under plainText
	 * itself as the key. Returns true and sets CRYPTO_YN to "Y" on success; otherwise it prints
	 * the stack trace and returns false.
	 */
	private boolean encryptParams(String plainText, String encodeKey) {
		
		boolean isParamEncrypted = false;
		WebParamsCrypto paramsCrypto = new WebParamsCrypto(encodeKey);
    	try {
    		requestData.put(plainText, paramsCrypto.encrypt(plainText));
    		isParamEncrypted = true;
    		CRYPTO_YN = "Y";
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return isParamEncrypted;
	}
	
	
	/**
	 * Runs the stages in a fixed order (TID generation, URL choice, request text, HTTP exchange,
	 * reply parsing), each guarded by isOk, so the first failure decides the ResultCode.
	 */
	public void requestAction() {
		logInfo("[Step 3] Payment request!");
		
		EncodeKey = requestData.get("EncodeKey");

		// A TID is generated only when actionType is not CL0, PayMethod is neither ESCROW nor
		// TID_INFO, and TID is missing, empty or the literal text "null".
		if (!"CL0".equals(requestData.get("actionType"))) {
			if(!"ESCROW".equals(requestData.get("PayMethod")) && !"TID_INFO".equals(requestData.get("PayMethod"))) {
				logInfo("[Step 3] Payment request! / " + requestData.get("TID"));
				if(requestData.get("TID")==null || "null".equals(requestData.get("TID")) || "".equals(requestData.get("TID")))  {
	        		// generateTID uses MID from requestData, so MID must already be set for the
	        		// TID to be well formed.
	        		requestData.put("TID", generateTID(requestData.get("MID"), requestData.get("PayMethod")));
	        		logInfo("[Step 3-1] Generation TID!" + requestData.get("TID"));
				} else {
	        		logInfo("[Step 3-1] Generation TID! --> Skip!");
				}		
			} else {
				logInfo("[Step 3-1] Generation TID --> Skip!");
			}
		} else {
			logInfo("[Step 3-1] Generation TID --> Skip!");
		}
		
		String requestMessage = "";
		String resultMessage = "";
		/**
		 * 거래유형 세팅
		 */		
		if (isOk) {
			try {
				logInfo("[Step 3-2] Payment request url validation!");
				// A missing actionType is passed as null, so setActionType's null check gives JL10.
				// An unknown type only gets the base URL.
				setActionType(requestData.get("actionType"), requestData.get("PayMethod") + "");
			} catch (Exception e) {
				// Any other exception becomes JL11, e.g. a NullPointerException when setCnsPayHome
				// never ran and no URL was set, since cnsProps is then null.
				if("CNSPAY_10".equals(e.getMessage())){
					resultData.put("ResultCode", "JL10");
					resultData.put("ResultMsg", "actionType 설정이 잘못되었습니다.");
					logError("RESULT :: [JL10] actionType 설정이 잘못되었습니다.");
				} else {
					resultData.put("ResultCode", "JL11");
					resultData.put("ResultMsg", "요청페이지 파라메터가 잘못되었습니다.");
					logError("RESULT :: [JL11] 요청페이지 파라메터가 잘못되었습니다.");
				}
				isOk = false;
			}
		}

		
		/**
		 * 요청전문 생성
		 */
		 
		if (isOk) {
			try {
				logInfo("[Step 3-3] Generation request information!");
				
				// This text is only logged; connectToServer builds the body it sends again from
				// requestData through makeParam.
				requestMessage = makeRequestText(requestData);
				
				logInfo("# Request Infomation [" + CnsPayUtils.masking(requestMessage, "&", "=") + "]");
			} catch (Exception e) {
				e.printStackTrace();
				resultData.put("ResultCode", "JL20");
				resultData.put("ResultMsg", "전문생성중 오류가 발생하였습니다.");
				isOk = false;
				logError("RESULT :: [JL20] 전문생성중 오류가 발생하였습니다.");
			}			
		}

		/**
		 * 통신부분
		 */
		if (isOk) {
			try {
				logInfo("[Step 3-4] Start communication http..!");
				long startms = System.currentTimeMillis();	
				// A non-200 status does not throw: a fixed placeholder reply is returned instead,
				// and it fails later in parseResult.
				resultMessage = connectToServer();
				long endms = System.currentTimeMillis();	
				logInfo("# http communication end..! Process Timestamp ( " + String.valueOf((endms-startms)) + " ms ) ");
				// A reply starting with FAIL stops processing, but no ResultCode is written here,
				// so resultData keeps whatever earlier steps left.
				if(resultMessage.startsWith("FAIL")) {
					this.isOk = false;
				}
			} catch (Exception e) {
				/**
				 * 오류 발생시 망 취소 시작
				 */
				logInfo("[Step 3-5] Start delusion cancel communication http..!");
				// connectToServer4NS has already stored JL30 before rethrowing; the code below
				// overwrites it with JL32 or JL33.
				boolean netCancelFlag = false; 	
				
				
				// A read timeout gets here too, as the request may have been approved.
				// A net cancel is only attempted for requests that are neither a cancel (CL0) nor
				// an acquisition request (AQ0). If no cancel is sent, netCancelFlag stays false
				// and the JL33 message is reported.
				if (!"CL0".equals(requestData.get("actionType")) && !"AQ0".equals(requestData.get("actionType")) ) {
					// requestNetCancel rewrites actionType, CancelAmt and other keys in
					// requestData, so after this call the request map describes the cancel, not
					// the original payment.
					netCancelFlag = requestNetCancel();	
				}
				
				// JL32 is kept only when the net cancel reported success.
				String resultCode = "JL32";
				String resultMsg = "PGWEB서버 통신중 오류가 발생하였습니다. (NET_CANCEL)";
				if (!netCancelFlag) {					
					resultCode = "JL33";
					resultMsg = "네트웍이 불안정으로 승인 실패하였습니다. 결제가 비 정상 처리 될 수 있으니 거래내역을 반드시 확인해주십시오.";
				}
				
				resultData.put("ResultCode", resultCode);
				resultData.put("ResultMsg", resultMsg);
				
				isOk = false;
			}
		}

		/**
		 * 결과 세팅
		 */
		if (isOk) {
			try {
				logInfo("[Step 3-6] Receive professional parsing!");
				
				// A piece without "=" makes parseResult throw, which lands in the JL40 branch
				// below.
				parseResult(resultMessage);
				
				logInfo("# Response Infomation [" + CnsPayUtils.masking(resultMessage, "\\|", "=") + "]");
			} catch (Exception e) {
				if("CNSPAY_41".equals(e.getMessage())){
					resultData.put("ResultMsg", "JL41");
					resultData.put("ResultMsg", "응답전문이 없습니다.");
					logError("RESULT :: [JL41] 응답전문이 없습니다.");
				} else {
					resultData.put("ResultCode", "JL40");
					resultData.put("ResultMsg", "응답전문 처리 중 오류가 발생하였습니다.");
					logError("RESULT :: [JL40] 응답전문 처리 중 오류가 발생하였습니다.");
				}
				isOk = false;
			}
		}
		
		// The Step 4 line is logged only on success.
		if (isOk) {
			logInfo("[Step 4] CNSPay Communication end..!! [" + resultData.get("ResultCode") + " : " + resultData.get("ResultMsg") + "]");
		}
	}
	
	/**
	 * Posts a full cancel for the current requestData to cancelUrl. cancelUrl is set only by
	 * setActionType, so calling this before requestAction reached step 3-2 leaves it null; both
	 * attempts then throw and false is returned. true means only that an HTTP exchange completed;
	 * the reply is not inspected.
	 */
	public boolean requestNetCancel() {		
		
		long startms = System.currentTimeMillis();	
		WebParamsCrypto crypto = new WebParamsCrypto(EncodeKey);
		serviceUrl = cancelUrl;
		
		
		requestData.put("actionType", "CL0");
		// An absent MallIP leaves CancelIP null, and makeRequestText then leaves it out of the
		// body.
		requestData.put("CancelIP", requestData.get("MallIP"));		
		
		// Amt + "" turns null into "null", which fails the digit check, so null reaches the second
		// branch. A plain number such as "1000" is copied as is; any other value is taken as
		// ciphertext and decrypted with EncodeKey.
		if(isNumeric(requestData.get("Amt") + "")) {
			requestData.put("CancelAmt", requestData.get("Amt"));
		} else if (requestData.get("Amt") == null) {
			this.logError("NETCANCEL 상품금액 오류 : Amt=" +requestData.get("Amt") );
			return false;
		} else {
			requestData.put("CancelAmt", crypto.decrypt(requestData.get("Amt")));
		}
		
		requestData.put("CancelMsg", "NICE_NET_CANCEL");
		requestData.put("PartialCancelCode", "0");
		requestData.put("NetCancelCode", "1");
		
		// The cancel for these three pay methods is sent with PayMethod CARD.
		if ("BILL".equals(requestData.get("PayMethod")) || 
			"KAKAOPAY".equals(requestData.get("PayMethod")) || 
			"SMILEPAY".equals(requestData.get("PayMethod"))) {
			requestData.put("PayMethod", "CARD");
		}
		
		try {
			// The encoded text is not kept; connectToServer4NS builds the body again from the
			// updated requestData.
			makeRequestText(requestData);
			this.connectToServer();
		} catch (Exception ee) {			
			this.logError("# Communication failure!!");
			try {
				/**
				 * 망 취소 재통신 
				 */
				this.logInfo("# Re commnunication delusion cancel http..!");
				this.makeRequestText(requestData);
 				
				// The retry always uses 20000 ms, regardless of setTimeoutMilliSecond. If the
				// retry fails, the errors of both attempts (ee, e) are logged.
				this.connectToServer4NS(20000);//재통신은 타임아웃 20초로 수행
			} catch (Exception e) {
				this.logError("Delusion cancel failure!!["+ee.getMessage()+"]["+e.getMessage()+"]");
                ee.printStackTrace();
                return false;
			}
		}
		long endms = System.currentTimeMillis();	
		this.logInfo("# http delusion cancel communication end..! Process Timestamp ( " + String.valueOf((endms-startms)) + " ms ) ");
		return true;
	}
	
	/**
	 * Does nothing when no logger has been set up, so calls before setCnsPayHome or setLogSeverity
	 * are dropped.
	 */
	public void logInfo(String logData) {
		if(log != null) log.info(getTID() + logData);
	}
	
	public void logError(String logData) {
		if(log != null) log.error(getTID() + logData);
	}
	
	/**
	 * Returns a "[pid|TID] " prefix, e.g. pid P1 and TID T9 give "[P1|T9] ", or "[P1|] " while TID
	 * is unset.
	 */
	public String getTID() {
		String retVal = "";
		if (requestData == null) {
			return "[" + pid + "|" + "] ";
		}
		
		retVal = requestData.get("TID");
		
		if (retVal == null) {
			return "[" + pid + "|" + "] ";
		}
		
		return "[" + pid + "|" + retVal + "] "; 
	}
	
	/**
	 * Decodes the AcquReqData reply field, split on "-" into fixed-width records: 10 chars MID, 30
	 * TID, 12 amount, 8 date and 1 state code, with the rest as a sixth field. Returns null when
	 * the key is absent, empty or any case of "null". Each record must be at least 61 characters,
	 * or substring throws.
	 */
	public String[][] GetAcquReqData() {
		if(!resultData.containsKey("AcquReqData")){
			return null;
		}
		
		if(resultData.get("AcquReqData") == null || "".equals(resultData.get("AcquReqData")) || "null".equals(resultData.get("AcquReqData").toLowerCase())){
			return null;
		}
		
		String[] results = resultData.get("AcquReqData").split("-");

		String[][] parsedResults = new String[results.length][];

		for (int index = 0; index < results.length; index++) {
			
			String record = results[index];

			parsedResults[index] = new String[6];

			parsedResults[index][0] = record.substring(0, 10);
			 
			String afterMid = record.substring(10);

			parsedResults[index][1] = afterMid.substring(0, 30);

			String afterTid = afterMid.substring(30);

			parsedResults[index][2] = afterTid.substring(0, 12);

			String afterAmt = afterTid.substring(12);

			parsedResults[index][3] = afterAmt.substring(0, 8);

			String afterAppDt = afterAmt.substring(8);

			parsedResults[index][4] = afterAppDt.substring(0, 1);

			parsedResults[index][5] = afterAppDt.substring(1);
		}

		return parsedResults;

	}
	
	/**
	 * A missing key gives "". For Amt, "null" or empty gives "0", and other values go through
	 * Integer.parseInt to drop leading zeros, e.g. "000000001000" gives "1000"; a non-numeric
	 * value or one above Integer.MAX_VALUE throws NumberFormatException.
	 */
	public String getResultData(String key) {		
		if (resultData.get(key) == null) return "";
		if ("Amt".equals(key)) {
			if (resultData.get(key) == null || "null".equals(resultData.get(key)) || "".equals(resultData.get(key))) return "0";
			return Integer.parseInt(resultData.get(key)) + "";
		} else {
			return resultData.get(key);
		}
	}
	
	/**
	 * Builds serviceUrl from the base URL plus a page chosen by type, and for PY0 by paymethod as
	 * well. cancelUrl is always set from the base URL so a later net cancel has a target whatever
	 * the type. The caller passes PayMethod + "", so a missing PayMethod arrives as "null" and
	 * falls through to payProcess.jsp.
	 */
	private void setActionType(String type, String paymethod) throws Exception {
		
		if (type == null) throw new Exception("CNSPAY_10");
		
		StringBuffer builder = new StringBuffer();
		String cnspayUrl = "";
		if(CNSPAY_URL.equals("")) {
			cnspayUrl = cnsProps.getProperty("CNSPAY_URL");
		} else {
			cnspayUrl = CNSPAY_URL;
		}
		builder.append(cnspayUrl);
		this.cancelUrl = cnspayUrl + "/lite/cancelProcess.jsp";
		if  ("CL0".equals(type)) {
			builder.append("/lite/cancelProcess.jsp");
		} else if   ("CI0".equals(type)) {
			builder.append("/lite/tidInfoProcess.jsp");
		}else if    ("AQ0".equals(type)) {
			builder.append("/lite/acquReqProcess.jsp");			
		} else if ("PY0".equals(type)) {    
			if(    "CASHRCPT".equals(paymethod)) builder.append("/lite/cashReceiptProcess.jsp");              //현금영수증
			else if("BILL".equals(paymethod)) builder.append("/lite/billingProcess.jsp");                     //빌링 (SUBSCRIPTION)
			else if("BILLKEY".equals(paymethod)) builder.append("/lite/billkeyProcess.jsp");                 //빌링키발급요청
			else if("ESCROW".equals(paymethod)) builder.append("/lite/escrowProcess.jsp");                                   	    
			else if("MOBILE_AUTH".equals(paymethod)) builder.append("/lite/mobileAuth.jsp");                 //휴대폰인증
			else if("MOBILE_BILL".equals(paymethod)) builder.append("/lite/mobileBill.jsp");                 //휴대폰인증 정기결제
			else if("MOBILE_BILLING".equals(paymethod)) builder.append("/lite/mobileBillingProcess.jsp");   //휴대폰인증/결제 정기결제
			else if("MOBILE_AUTH_REQ".equals(paymethod)) builder.append("/lite/mobileConfirmRequest.jsp");
			else if("MOBILE_AUTH_RES".equals(paymethod)) builder.append("/lite/mobileConfirmResult.jsp");
			else if("CARD_ARS".equals(paymethod)) builder.append("/lite/cardArsProcess.jsp");
			else if("MOBILE_AUTH_NS".equals(paymethod)) builder.append("/lite/mobileAuth_NS.jsp");           //휴대폰인증 국세청
			else if("OM_SUB_INS".equals(paymethod)) builder.append("/lite/payproxy/subMallSetProcess.jsp");  //오픈마켓 하위 가맹점 등록
			else if("OM_SUB_PAY".equals(paymethod)) builder.append("/lite/payproxy/subMallIcheProcess.jsp"); //오픈마켓 하위 가맹점 즉시결제
			else if("LOTTE_POINT".equals(paymethod)) builder.append("/api/checkLottePoint.jsp");             //롯데포인트 조회
			else if("HPBILLKEY".equals(paymethod)) builder.append("/lite/hpBillkeyProcess.jsp");             //휴대폰 간편결제 정기
			else if("HPCARD_AUTH".equals(paymethod)) builder.append("/lite/hpCardAuthProcess.jsp");          //휴대폰 간편결제 인증
			else if("HPCARD_BILLKEY".equals(paymethod)) builder.append("/lite/hpCardBillkeyProcess.jsp");    //휴대폰 카드빌키발급
			else builder.append("/lite/payProcess.jsp");
		}
		this.serviceUrl = builder.toString();
		logInfo("# Request Infomation url [" + builder.toString() + "]");
	}
	
	/**
	 * Joins non-empty entries as key=value& with values URL-encoded in EUC-KR, keeping a trailing
	 * "&". Order follows HashMap iteration, e.g. {MID=abc, Amt=1000} may give "Amt=1000&MID=abc&".
	 */
	private String makeRequestText(HashMap<String, String> requestData) throws Exception {
		StringBuffer data = new StringBuffer();
		Set tempSet = requestData.keySet();
		
		if(tempSet == null)	logInfo("No request infomation!!");
		
		Object[] values = tempSet.toArray(); 
		for (int i = 0; i < tempSet.size(); i++) {
    		String key = (String)values[i];
    		String value = requestData.get(key);
			if (value != null && !value.equals("")) {
				data.append(key).append("=");
				data.append(URLEncoder.encode(value, "euc-kr")).append("&");
			}
		}
		return data.toString();
	}
	
	private String connectToServer() throws Exception {
		return connectToServer4NS(READ_TIME_OUT);		
	}
	
	/**
	 * Opens an HTTPS connection to serviceUrl, posts the request body and returns the trimmed
	 * response text. timeout is applied separately to connect and to read.
	 */
	private String connectToServer4NS(int timeout) throws Exception {
		HttpsURLConnection  connection = null;
		PrintWriter         pw         = null;
		BufferedReader      resultReader      = null;
		String              sendData   = "";
		StringBuffer              buf = new StringBuffer();
		URL                 url        = null;
		String returnStr = null;
		
		try {	
			url = new URL(serviceUrl);

			temp = new StringBuffer();
			temp.append(pid).append("PG 서버 접속 :: ").append(serviceUrl);
		
			//POST 데이터를 전달할 URL 설정
			logInfo(temp.toString());
			connection = (HttpsURLConnection ) url.openConnection();
			// init(null, null, ...) makes the TLSv1.2 context use the JVM's default key and trust
			// managers.
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, new SecureRandom());
			connection.setSSLSocketFactory(sc.getSocketFactory());
			
			/*HTTPS 인증서 관련 */
			
			connection.setHostnameVerifier(new HostnameVerifier() {
			      @Override
			      public boolean verify(String hostname, SSLSession session) {
			          return false;
			      }
			  });

			//HttpURLConnection 설정
			connection.setRequestMethod("POST"); //데이터를 POST 방식으로 전송합니다.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			connection.setDoOutput(true);
			connection.setDoInput(true);
			// setFollowRedirects is static, so it changes redirect handling for every
			// HttpURLConnection in the JVM, not only this one.
			HttpsURLConnection.setFollowRedirects(true);	//URL Redirection 허용
 
	        //데이터를 서버에 전달하기 위한 OutputStream 초기화 
			connection.connect(); //연결된 상태 
 
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			// makeParam turns null values into "", and makeRequestText then drops them, so absent
			// and empty keys are never sent.
			sendData = makeRequestText(makeParam());

			logInfo("Before Sending Data:" + CnsPayUtils.masking(sendData, "&", "="));

			// writeBytes keeps only the low byte of each char; this loses nothing here because the
			// body is already URL-encoded ASCII.
			dos.writeBytes(sendData);
			dos.flush();
			dos.close();
 
	        // 데이터를 모두 쓰고 HttpURLCONNECTION 결과를 확인 int형 
			int resCode = connection.getResponseCode();
			
			// Only status 200 reads the body, decoding it as EUC-KR one char at a time. Any other
			// status returns a placeholder with no "=" in it, which makes parseResult throw and
			// requestAction report JL40.
			if (resCode == 200) {
                BufferedReader br = new BufferedReader( new InputStreamReader(connection.getInputStream(), "euc-kr"));
                int c;
                while ((c = br.read()) != -1) {
                    buf.append((char) c);
                }
                returnStr = buf.toString();
            } else {
                returnStr = "{\"RESULT_CODE\" : AAAA, \"RESULT_MSG\" : \"Connection Error\"}";
                logInfo(returnStr);
            }
 			logInfo("HttpsURLConnection Result:" + resCode);
		} catch (Exception e) {
			// Records JL30 and rethrows so requestAction's catch can try the net cancel.
			resultData.put("ResultCode", "JL30");
			resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.");
			isOk = false;
			temp = new StringBuffer();	
			temp.append(pid).append("RESULT :: [JL30] PGWEB서버 통신중 오류가 발생하였습니다.");			
			log.error(temp.toString());
			throw e;
		} finally{
			if(connection != null) {
				connection.disconnect();
			} else if (pw != null){
				pw.close();
			} else if (resultReader != null) {
				try {
					resultReader.close();	
				} catch(Exception e) {
					e.printStackTrace();
				} 
			}
		}
		
		// Trimming removes trailing newlines from the page so the last parsed value stays clean.
		return returnStr.trim();
	}
	
	/**
     * requestData를 Parameter Map으로 변환해 주는 메소드.
	 * @throws Exception 
     */
    private HashMap<String,String> makeParam() throws Exception
    {
        // requestData에 포함된 요청 값들을 추출
        Set keySet = requestData.keySet();
        HashMap<String,String> params = new HashMap();
        
        for (Iterator iter = keySet.iterator(); iter.hasNext();) {
			String keyString = (String) iter.next();
			String value = "";
			
			// A null value is sent as "", which makeRequestText then skips.
			if (requestData.get(keyString) != null) {
				value = requestData.get(keyString);
			}
			
			params.put(keyString, value);
		}
        
        return params;
    }	
	
	/**
	 * Splits on "|" (escaped because split takes a regex), then each piece at its first "=", so a
	 * value may itself contain "=". Duplicate keys keep the last value, e.g.
	 * "ResultCode=3001|ResultMsg=OK" yields two entries. A null message throws CNSPAY_41.
	 */
	private void parseResult(String resultMessage) throws Exception {
		
		if (resultMessage == null) {
			throw new Exception("CNSPAY_41");
		}
		String[] parsedArr = resultMessage.split("\\|");
		for (int i=0; i < parsedArr.length; i++) {
			String key = parsedArr[i].substring(0, parsedArr[i].indexOf("="));
			String value = parsedArr[i].substring(parsedArr[i].indexOf("=") + 1);
			
			resultData.put(key, value);
		}
	}
	

	/**
	 * Builds the TID as MID, two-digit service code, "01", yyMMddHHmmss and a four-digit random
	 * number. With a 10-char MID this is 30 characters, the TID length seteAcquReqParam requires.
	 */
	private String generateTID(String mid, String svcCd) {
        SimpleDateFormat sdfyyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
        Random random = new Random();
        int iRandom = random.nextInt(10000);
        long mills = System.currentTimeMillis();
        String randomText = String.valueOf(iRandom);
        String randomStr = "";

        // Left-pads the random number to four digits, e.g. 7 gives "0007" and 123 gives "0123".
        if (iRandom < 10) {
            randomStr = "000" + randomText;
        }
        else if (iRandom < 100) {
            randomStr = "00" + randomText;
        }
        else if (iRandom < 1000) {
            randomStr = "0" + randomText;
        }
        else {
            randomStr = randomText;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(mid);
        sb.append(getSvcCd(svcCd));
        sb.append("01");
        sb.append(sdfyyMMddHHmmss.format(new Date(mills)));
        sb.append(randomStr);

        return sb.toString();
    }
	
	/**
	 * Maps a pay method to its two-digit code used in the TID; an unlisted or null method gives
	 * "00".
	 */
	private String getSvcCd(String svcCd) {
		if ("CARD".equals(svcCd)) {
			return "01";
		} else if ( "BILL".equals(svcCd)) {
			return "01";
		} else if ( "KAKAOPAY".equals(svcCd)) {
			return "01";
		} else if ( "BANK".equals(svcCd)) {
			return "02";
		} else if ( "VBANK".equals(svcCd)) {
			return "03";
		} else if ( "CELLPHONE".equals(svcCd)) {
			return "05";
		} else if ( "MOBILE_BILLING".equals(svcCd)) {
			return "05";
		} else if ( "MOBILE_BILL".equals(svcCd)) {
			return "05";
		} else if ( "SMILEPAY".equals(svcCd)) {
			return "20";
		}
		return "00";
	}
	
	/**
	 * True only for one or more ASCII digits; an empty string is false, and a null argument would
	 * throw, which is why requestNetCancel passes Amt + "".
	 */
	private boolean isNumeric(String str) {
		return Pattern.matches("[0-9]+", str);
	} 
	
	/**
	 * Builds a new formatter on each call, and the method is synchronized on the instance.
	 */
	public final synchronized String getyyyyMMddHHmmss(){
		SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
		return yyyyMMddHHmmss.format(new Date());
	}

}
