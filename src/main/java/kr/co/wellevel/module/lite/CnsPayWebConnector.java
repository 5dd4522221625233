/*
 * Sends one payment-gateway request over HTTPS and collects the reply as key/value results.
 * Callers set up the connector first: the config home, which loads properties and the logger, then
 * the timeout and URL overrides, then the request fields from a servlet request, single values or
 * acquisition rows. After that, requestAction runs a fixed chain of steps: TID generation,
 * endpoint choice, message build, POST, then parsing into resultData. Each step runs only while
 * the shared isOk flag stays true. A communication failure triggers a network cancel that rewrites
 * requestData into a cancel request. Results are read back through getResultData and
 * GetAcquReqData.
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
 * <pre>
 * 제    목 : CNSPAY Lite JAVA  WEB Connector Module
 * 프로그램명 : CnsPayWebConnector.java
 * 모 듈 명 : kr.co.wellevel.module.lite
 * </pre>
 *
 */
public class CnsPayWebConnector {
	
	private Logger log; // log4j
				
	/**
	 * Set by setActionType from actionType and PayMethod; requestNetCancel replaces it with
	 * cancelUrl before resending.
	 */
	private String serviceUrl; //PG 요청 URL.	
	/**
	 * Parameters to send; every key with a non-empty value goes into the POST body, so callers and
	 * requestNetCancel mutate it in place.
	 */
	private HashMap<String, String> requestData;  //REQUEST 데이터
	/**
	 * Holds both parsed gateway fields and local JLxx error codes; later puts for the same key
	 * overwrite earlier ones.
	 */
	private HashMap<String, String> resultData; //RESULT 데이터   
	private CnsPayProperties cnsProps;	//CNSPAY 프로파일
	/**
	 * Set true only in the constructor, so once any step fails every later step of requestAction
	 * is skipped for this instance.
	 */
	private boolean isOk; 		//프로세스 진행 여부
	private String pid; // 프로세스 구별 값
	/**
	 * Built in setActionType from the same base URL as serviceUrl; it stays null until
	 * setActionType has run.
	 */
	private String cancelUrl; // NET 취소 URL	
	private String logHome; // 로그홈
	private StringBuffer temp;
	/**
	 * Copied from the EncodeKey request field at the start of requestAction; requestNetCancel uses
	 * it to decrypt a non-numeric Amt.
	 */
	private String EncodeKey;
	
	/**
	 * Empty means setActionType falls back to the CNSPAY_URL property.
	 */
	private String CNSPAY_URL = ""; 
	
	/**
	 * Connect and read timeout in milliseconds for normal requests; setTimeoutMilliSecond never
	 * lets it go below 20000.
	 */
	private int READ_TIME_OUT = 20000;
	private String CRYPTO_YN = "N";
	
	/**
	 * 생성자
	 */ 
	public CnsPayWebConnector(){
		isOk = true;
		requestData = new HashMap<String, String>();
		resultData = new HashMap<String, String>();
		// The pid prefixes every log line through getTID, so lines from one instance can be
		// grouped even before a TID exists.
		pid = CnsPayUtils.getPID();
	}
	
	/**
	 * 통신 timeout 설정.</br> 
	 * default 및 최소값 : 20초
	 * @param time
	 */
	public void setTimeoutMilliSecond(int time){
		// Clamps the timeout to a floor, for example 5000 becomes 20000 while 30000 is kept as is.
		if(time< 20000){
			READ_TIME_OUT = 20000;
		}else{
			READ_TIME_OUT = time;
		}
	}
	
	/**
	 * CNSPAY URL 설정.
	 *  default : 설정파일의 CNSPAY_URL
	 * @param cnspayUrl
	 */
	public void setCnspayUrl(String cnspayUrl){
		// Passing an empty string restores the fallback to the properties file in setActionType.
		CNSPAY_URL =  cnspayUrl;
	}
	
	/**
	 * 로그 LEVEL 설정.
	 * @param logSeverity
	 */
	public void setLogSeverity(String logSeverity) {		
			try{
				// Uses whatever logHome holds now, so setLogHome should come first if a custom
				// directory is wanted.
				log = CnsPayLogUtil.getInstance().getLogger("CnsPay", this.logHome, logSeverity);
			}catch(Exception e){
				e.printStackTrace();			
				resultData.put("ResultCode", "JL02");
				resultData.put("ResultMsg", "\ub85c\uadf8 \uc124\uc815 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
				isOk = false;
			}			
	}
	
	/**
	 * log 디렉터리.
	 * 기본값은 cnspayHome/log
	 * @param logPath
	 */
	public void setLogHome(String logPath) {
		this.logHome = logPath;		
	}
	
	/**
	 * CnsPay에 필요한 configuration 파일의 절대경로
	 * @param path
	 */
	public void setCnsPayHome(String path) {					
		try{
			// On failure cnsProps stays null, and a later setActionType would then throw, which
			// requestAction reports as JL11.
			cnsProps = new CnsPayProperties(path);
		}catch(Exception e){
			
			resultData.put("ResultCode", "JL01");
			resultData.put("ResultMsg", "CnsPayHome directory \uc124\uc815 \uc624\ub958\uc785\ub2c8\ub2e4.");
			isOk = false;
		}
		
		if(isOk){
			
			// The default directory applies only if setLogHome was not called earlier; setLogHome
			// afterwards does not move this logger.
			if(this.logHome == null){
				this.logHome = path + "/log";
			}						
			
			try{
				log = CnsPayLogUtil.getInstance().getLogger("CnsPay", this.logHome, cnsProps.getProperty("LOG_SEVERITY"));
			}catch(Exception e){
				e.printStackTrace();
				
				resultData.put("ResultCode", "JL02");
				resultData.put("ResultMsg", "\ub85c\uadf8 \uc124\uc815 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
				isOk = false;
			}
			
			temp = new StringBuffer();
			// If logger creation failed, log is null and logInfo silently drops these lines.
			logInfo("[Step 1] CNSPay-Lite Setting Information!!");			
			logInfo("# Version :  "+CnsPayUtils.getCnsPayVersion());
			logInfo("# Log-Path :  "+this.logHome);
			logInfo("# Config-Path :  "+path);
		}
	}
	
	/**
	 * 요청데이터.
	 * @param request
	 */
	@SuppressWarnings("unchecked")
	public void setRequestData(HttpServletRequest request) {
		logInfo("[Step 2] Set request information!");
		// Copies into a sorted map, so keys are processed in alphabetical order; only the first
		// value of a multi-valued parameter is kept.
		SortedMap sMap = Collections.synchronizedSortedMap(new TreeMap<String, String[]>(request.getParameterMap()));
		synchronized (sMap) {
			Set temp = sMap.keySet();
			Object[] values = temp.toArray();
			String key = null;
			String value[] = null;
			for (int i = 0; i < temp.size(); i++) {
				key = (String) values[i];
				value = (String[]) sMap.get(key);
				// Overwrites any value already put for the same key, for example by
				// addRequestData.
				requestData.put(key, value[0]);
			}
		}
	}
	
	/**
	 * 요청데이터.
	 * @param key
	 * @param value
	 */
	public void addRequestData(String key,String value) {
		requestData.put(key, value);
	}
	
	
	/**
	 * 매입 요청 파라미터 설정 (최대 5건).
	 * 각 행은 {"MID", "TID", "Amt", "AppDt", "StateCd"} 형식
	 * 		MID 		: 10자리  Merchant ID
	 * 		TID 		: 30자리 Transaction ID
	 * 		Amt 		: 최대 12자리 거래금액 (숫자)
	 * 		AppDt 	: 8자리 승인일자
	 * 		StateCd 	: 1자리 거래구분코드  ['A' : 승인, 'C' : 전체취소, 'P' : 부분취소]  	
	 * 
	 * @param paramArr Array 형태의 parameter.
	 * @param isAcquCancel true : 매입취소, false : 매입
	 *
	 * @return "SUCCESS_" 또는 "FAIL_" 로 시작하는 결과 메시지
	 */
	public String seteAcquReqParam(String[][] paramArr, Boolean isAcquCancel){	

			temp = new StringBuffer();
			// An empty array passes this check and yields AcquReqCnt "0" with an empty
			// AcquReqData, which makeRequestText then leaves out.
			if(paramArr==null || paramArr.length > 5){
				// error 처리
				isOk = false;
				return "FAIL_\uc694\uccad \ud30c\ub77c\ubbf8\ud130\uac00 \uc798\ubabb\ub4e4\uc5b4\uc654\uc2b5\ub2c8\ub2e4.";
			}else{
				
				for(int i=0; i< paramArr.length;i++){
					// Each row must hold exactly MID, TID, Amt, AppDt and StateCd in that order; a
					// null row or null field throws rather than returning FAIL_.
					if(paramArr[i].length != 5){//요청 파라미터 유효성 검증
						isOk = false;
						return "FAIL_\uc694\uccad \ud30c\ub77c\ubbf8\ud130\uac00 \uc798\ubabb\ub4e4\uc5b4\uc654\uc2b5\ub2c8\ub2e4.";
					}
					String MID =  paramArr[i][0];
					String TID =  paramArr[i][1];
					String Amt =  paramArr[i][2];
					String AppDt =  paramArr[i][3];
					String StateCd =  paramArr[i][4];			
					
					if(MID.length() != 10){
						isOk = false;
						return "FAIL_"+(i+1)+"\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130\uc758 MID\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
					}
					if(TID.length() != 30){
						isOk = false;
						return "FAIL_"+(i+1)+"\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130\uc758 TID\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
					}
					// Amt must be one to twelve digits, so "0" and "000000001000" pass but "-1",
					// "1,000" and "" fail.
					if(Pattern.matches("^[0-9]+$", Amt) && Amt.length() <= 12){}else{
						isOk = false;
						return "FAIL_"+(i+1)+"\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130\uc758 \uac70\ub798\uae08\uc561\uc774 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
					}
					if(AppDt.length()  != 8){
						isOk = false;
						return "FAIL_"+(i+1)+"\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130\uc758 \uc2b9\uc778\uc77c\uc790\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
					}
					// Every failure sets isOk false, so a later requestAction on this instance
					// does nothing.
					if(StateCd == null || !StateCd.equals("A") && !StateCd.equals("C") && !StateCd.equals("P")){
						isOk = false;
						return "FAIL_"+(i+1)+"\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130\uc758 \uac70\ub798\uad6c\ubd84\ucf54\ub4dc\ub294 ['A' : \uc2b9\uc778, 'C' : \uc804\uccb4\ucde8\uc18c, 'P' : \ubd80\ubd84\ucde8\uc18c] \uc785\ub2c8\ub2e4.";
					}
								
		            temp.append(MID);
		            temp.append(TID);
		            temp.append(Amt);
		            temp.append(AppDt);
		            temp.append(StateCd);		            
		            
		            // Rows are joined with "-", for example two rows give
		            // MID1TID1Amt1AppDt1A-MID2TID2Amt2AppDt2C with no trailing dash.
		            if( (i+1)!= paramArr.length) temp.append("-");	            		             
				}																				
				String AcquReqData = temp.toString();
				
				addRequestData("AcquReqFlag", "RQ");
				// isAcquCancel is unboxed here, so it must not be null.
				addRequestData("AcquCancelFlag", (isAcquCancel?"AC":"AR"));				
				addRequestData("AcquReqCnt", String.valueOf(paramArr.length));				
				addRequestData("AcquReqData", AcquReqData);
							
				return "SUCCESS_"+(isAcquCancel?"\ub9e4\uc785\ucde8\uc18c":"\ub9e4\uc785")+"\uc694\uccad \ud30c\ub77c\ubbf8\ud130 \uc138\ud305 \uc644\ub8cc";							
			}
	}
	
	/**
	 * 요청파라미터 암호화 </br>
	 * @param plainText 암호화할 값 (요청데이터의 키로도 사용)
	 * @param encodeKey 암호화 키
	 * @return true :성공 ,  false : 실패 
	 */
	private boolean encryptParams(String plainText, String encodeKey ){ 	
				
		boolean isParamEncrypted = false;
		WebParamsCrypto paramsCrypto = new WebParamsCrypto(encodeKey); 		
		try {
			// Stores the ciphertext under the plaintext itself as key.
			requestData.put(plainText, paramsCrypto.encrypt(plainText));
			isParamEncrypted = true; 
			CRYPTO_YN ="Y";
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return isParamEncrypted;
	}
	
	
	
	/**
	 * 승인 요청.
	 */
	public void requestAction() {
		logInfo("[Step 3] Payment request!");
		
		// Read before any other step, so requestNetCancel can decrypt Amt even if the POST fails.
		EncodeKey = requestData.get("EncodeKey"); 	
		
		// No TID is generated for cancel requests (CL0) or for the ESCROW and TID_INFO methods;
		// they rely on a TID supplied by the caller.
		if("CL0".equals(requestData.get("actionType"))){
			logInfo("[Step 3-1] Generation TID --> Skip!");
		}else{
			if("ESCROW".equals(requestData.get("PayMethod")) || "TID_INFO".equals(requestData.get("PayMethod"))){
				logInfo("[Step 3-1] Generation TID --> Skip!");
			}else{
				logInfo("[Step 3] Payment request! / "+requestData.get("TID"));	
				// tid 필드값이 없을 경우 생성하도록 한다. 
				if(requestData.get("TID") == null || "null".equals(requestData.get("TID")) || "".equals(requestData.get("TID"))){
					requestData.put("TID", generateTID(requestData.get("MID"), requestData.get("PayMethod")));
					logInfo("[Step 3-1] Generation TID!"+requestData.get("TID"));	
				}else{
					logInfo("[Step 3-1] Generation TID! --> Skip!");
				}
			}
		}
		
		String requestMessage = ""; //요청전문 생성값.
		String resultMessage = ""; // 응답전문..
	
		
		if(isOk){
			try{	
            	logInfo("[Step 3-2] Payment request url validation!");
				// PayMethod+"" turns a null PayMethod into the text "null", which matches no
				// method and so selects the default card endpoint.
				setActionType(requestData.get("actionType"), requestData.get("PayMethod")+""); 
			
			}catch(Exception e){
				// Only a null actionType raises CNSPAY_10; any other exception, for example from
				// missing properties, becomes JL11.
				if("CNSPAY_10".equals(e.getMessage())){
					resultData.put("ResultCode", "JL10");
					resultData.put("ResultMsg", "actionType \uc124\uc815\uc774 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
					logError("RESULT :: [JL10] actionType \uc124\uc815\uc774 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
				}else{
					resultData.put("ResultCode", "JL11");
					resultData.put("ResultMsg", "\uc694\uccad\ud398\uc774\uc9c0 \ud30c\ub77c\uba54\ud130\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
					logError("RESULT :: [JL11] \uc694\uccad\ud398\uc774\uc9c0 \ud30c\ub77c\uba54\ud130\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
				}
				isOk = false;				
			}
		}
		
		if(isOk){
			try{
				logInfo("[Step 3-3] Generation request information!");
				// This text is used only for the log line below; connectToServer4NS builds the
				// body again from requestData.
				requestMessage =  makeRequestText(requestData);
				logInfo("# Request Infomation ["+CnsPayUtils.masking(requestMessage, "&", "=")+"]");
			}catch(Exception e){
				e.printStackTrace(); 
				resultData.put("ResultCode", "JL20");
				resultData.put("ResultMsg", "\uc804\ubb38\uc0dd\uc131\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
				isOk = false;
				logError("RESULT :: [JL20] \uc804\ubb38\uc0dd\uc131\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
			}
		}
				
		if(isOk){
			try{

				logInfo("[Step 3-4] Start communication http..!");
				long startms=System.currentTimeMillis();				
				// Any exception already leaves JL30 in resultData, which the catch below
				// overwrites with JL32 or JL33.
				resultMessage = connectToServer();
				long endms=System.currentTimeMillis();
				logInfo("# http communication end..! Process Timestamp ( "+String.valueOf(endms-startms)+" ms ) ");

				
				// A reply starting with FAIL stops processing without parsing, so resultData holds
				// no gateway result for it.
				if(resultMessage.startsWith("FAIL")){
					isOk = false;
				}
			}catch(Exception e){
				// 통신 오류 (read timed out 포함, 승인되었을 수 있음) : 망취소				
				logInfo("[Step 3-5] Start delusion cancel communication http..!");
				boolean netCancelFlag = false;
				// The actionType is read again here; requestNetCancel itself changes it to CL0 for
				// the resend.
				if("CL0".equals(requestData.get("actionType")) || "AQ0".equals(requestData.get("actionType"))){
					// 취소/매입 요청은 망취소를 하지 않음.
				}else{
					// 망취소 처리
					netCancelFlag = requestNetCancel();
				}
				
				String resultCode = "JL32";
				String resultMsg = "PGWEB\uc11c\ubc84 \ud1b5\uc2e0\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4. (NET_CANCEL)";
				// JL32 means the cancel was sent; JL33 covers both a failed cancel and a cancel or
				// acquisition request that is never net-cancelled.
				if(!netCancelFlag){
					resultCode = "JL33";
					resultMsg = "\ub124\ud2b8\uc6cd\uc774 \ubd88\uc548\uc815\uc73c\ub85c \uc2b9\uc778 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. \uacb0\uc81c\uac00 \ube44 \uc815\uc0c1 \ucc98\ub9ac \ub420 \uc218 \uc788\uc73c\ub2c8 \uac70\ub798\ub0b4\uc5ed\uc744 \ubc18\ub4dc\uc2dc \ud655\uc778\ud574\uc8fc\uc2ed\uc2dc\uc624.";
				}
				
				resultData.put("ResultCode",resultCode );
				resultData.put("ResultMsg", resultMsg);
				
				isOk = false;
			}
		}
		
		if(isOk){
			try{
				logInfo("[Step 3-6] Receive professional parsing!");
				// Parsed fields are merged into resultData, so a gateway ResultCode replaces no
				// local one because none was set on this path.
				parseResult(resultMessage);
				logInfo("# Response Infomation ["+CnsPayUtils.masking(resultMessage, "\\|", "=")+"]");
			}catch(Exception e){
				if("CNSPAY_41".equals(e.getMessage())){
					resultData.put("ResultMsg", "JL41");
					resultData.put("ResultMsg", "\uc751\ub2f5\uc804\ubb38\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.");
					logError("RESULT :: [JL41] \uc751\ub2f5\uc804\ubb38\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.");
				}else{
					resultData.put("ResultCode", "JL40");
					resultData.put("ResultMsg", "\uc751\ub2f5\uc804\ubb38 \ucc98\ub9ac \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
					logError("RESULT :: [JL40] \uc751\ub2f5\uc804\ubb38 \ucc98\ub9ac \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
				}
				isOk = false;
			}
		}
		
		if(isOk){
			logInfo("[Step 4] CNSPay Communication end..!! ["+resultData.get("ResultCode")+" : "+resultData.get("ResultMsg")+"]");	
		}		
	}
	
	
	/**
     * 망취소 요청.<br>
     * 통신 장애 발생시 접속이 실패 한건에 한해서 망취소를 수행하는 함수입니다.
     */
	public boolean requestNetCancel()
    {     
    	long startms=System.currentTimeMillis();
 	    
    	//암호화 Class 인스턴스 생성
    	WebParamsCrypto crypto = new WebParamsCrypto(this.EncodeKey);
    	    	
    	// Reuses the cancel endpoint computed by setActionType, so it depends on requestAction
    	// having reached that step.
    	serviceUrl = cancelUrl;
    	// Mutates the original requestData, so after a net cancel the connector holds a cancel
    	// request, not the payment.
    	requestData.put("actionType", "CL0");
    	requestData.put("CancelIP", requestData.get("MallIP"));
    	
    	// Amt+"" turns null into "null", which is not numeric, and the null case then aborts
    	// below; a non-numeric Amt is taken as ciphertext and decrypted with EncodeKey.
    	if(isNumeric(requestData.get("Amt")+"")){
    		requestData.put("CancelAmt", requestData.get("Amt"));
    	}else{
    		if(requestData.get("Amt") == null){
    			logError("NETCANCEL \uc0c1\ud488\uae08\uc561 \uc624\ub958 : Amt="+requestData.get("Amt")); 
    			return false; 
    		}else{
    			requestData.put("CancelAmt", crypto.decrypt(requestData.get("Amt"))); 
    		}    		
    	}
    	
    	requestData.put("CancelMsg",    "NICE_NET_CANCEL");
    	requestData.put("PartialCancelCode", "0");
    	requestData.put("NetCancelCode",  "1");
     
    	// 빌링/카카오페이/스마일페이는 CARD 로 바꾸어 망취소 처리한다.
    	if("BILL".equals(requestData.get("PayMethod")) || 
    			"KAKAOPAY".equals(requestData.get("PayMethod")) || 
    			"SMILEPAY".equals(requestData.get("PayMethod"))){
    		// These methods are resent as CARD, so the cancel goes out as a card cancellation.
    		requestData.put("PayMethod", "CARD");
    	}
    	
    		
    	try{
			
    		// The return value is not needed because connectToServer4NS rebuilds the body from
    		// requestData itself.
    		makeRequestText(requestData);
    		connectToServer();
    	
    	}catch(Exception ee){
    		logError("# Communication failure!!"); 
    		try{
	    		logInfo("# Re commnunication delusion cancel http..!");   
				makeRequestText(requestData);
				// The retry uses a fixed 20000 ms timeout instead of READ_TIME_OUT; only when both
				// attempts throw is false returned.
				connectToServer4NS(20000);	
    		}catch(Exception e){
    			logError("Delusion cancel failure!!["+ee.getMessage()+"]["+e.getMessage()+"]");
    			ee.printStackTrace();
    			return false;
    		}    		    		
    	}
    	long endms=System.currentTimeMillis();
    	logInfo("# http delusion cancel communication end..! Process Timestamp ( "+String.valueOf(endms-startms)+" ms ) ");
		
 	    // Returns true as soon as the request completes without an exception; the reply text is
 	    // not examined.
 	    return true;
    }
	
	/**
	 * log 파일에 남깁니다.
	 * @param logData
	 */
	public void logInfo(String logData) {
		// Lines are prefixed by getTID, for example "[P1|] " before a TID exists.
		if(log != null) log.info(getTID() + logData);
	}

	/**
	 * log 파일에 남깁니다.
	 * @param logData
	 */
	public void logError(String logData) {
		if(log != null) log.error(getTID() + logData);
	}
	
	/**
	 * @return tid+pid 조합 아이디  
	 */
	public String getTID() {    
		String retVal = "";
		// requestData is assigned in the constructor, so this branch only matters if getTID ran
		// during construction.
		if (requestData == null) {
			return "[" + pid + "|" + "] ";
		}		
		retVal = requestData.get("TID");
		
		if (retVal == null) {
			return "[" + pid + "|" + "] ";
		} else {
			return "[" + pid + "|" + retVal + "] ";
		}
	}
	
	
	/**
	 * 응답의 AcquReqData를 건별로 나누어 돌려주는 함수. 
	 * 
	 * @return 각 행은 {MID, TID, Amt, AppDt, StateCd, 나머지 값}, AcquReqData가 없으면 null
	 **/
	public String[][] GetAcquReqData(){

		if(!resultData.containsKey("AcquReqData")) return null;
		
		if(resultData.get("AcquReqData")== null || "".equals(resultData.get("AcquReqData")) || "null".equals(resultData.get("AcquReqData").toLowerCase()) ) return null;
				
		// Assumes each record is at least 61 characters long; a shorter one makes substring throw
		// StringIndexOutOfBoundsException.
		String[] results = resultData.get("AcquReqData").split("-");
		String[][] parsedResults = new String[results.length][];
		
		int index = 0;
        for (String record : results) {
        	parsedResults[index] = new String[6];
        	           
            // Fixed widths give offsets MID 0–10, TID 10–40, Amt 40–52, AppDt 52–60, StateCd
            // 60–61, and the rest from 61 on.
            parsedResults[index][0] = record.substring(0, 10);
            String afterMid = record.substring(10);
            parsedResults[index][1] = afterMid.substring(0, 30);
            String afterTid = afterMid.substring(30);
            // Amt is read as exactly 12 characters here, unlike the request side, which accepts
            // one to twelve digits.
            parsedResults[index][2] = afterTid.substring(0, 12);
            String afterAmt = afterTid.substring(12);
            parsedResults[index][3] = afterAmt.substring(0, 8);
            String afterAppDt = afterAmt.substring(8);
            parsedResults[index][4] = afterAppDt.substring(0, 1);
            parsedResults[index][5] = afterAppDt.substring(1);
            
            
            index++;
        }
        return parsedResults;
	}
	
	/**
	 * 결과데이터  조회
	 * @param key
	 * @return resultData 결과데이터
	 */
	public String getResultData(String key){
		// null 처리
		if(resultData.get(key)== null ) return "";
		
		// Amt is normalized through int parsing, so "000000001000" returns "1000"; a non-numeric
		// or larger-than-int value throws NumberFormatException.
		if("Amt".equals(key)){
			// null 처리
			if(resultData.get(key)==null || "null".equals(resultData.get(key))  || "".equals(resultData.get(key)) ) return "0";
			return Integer.parseInt(resultData.get(key))+"";
		}
		return resultData.get(key);
	}
	
	/**
	 * 서비스 URL 설정 
	 * @param type
	 * @param paymethod
	 * @throws Exception
	 */
	private void setActionType(String type, String paymethod) throws Exception {
		
		// The caller maps this message code to JL10.
		if(type == null ) throw new Exception("CNSPAY_10");
		
		StringBuffer builder = new StringBuffer();
		String cnspayUrl = ""; 
		// Uses the setter override when one was given, otherwise the configuration property.
		if(CNSPAY_URL.equals("")){
			cnspayUrl =  cnsProps.getProperty("CNSPAY_URL");
		}else{
			cnspayUrl = CNSPAY_URL;
		}
		builder.append(cnspayUrl);				
		// Always points at the cancel page on the same base URL, whatever the type, so
		// requestNetCancel can switch to it.
		cancelUrl = cnspayUrl + "/lite/cancelProcess.jsp";
						
		// An unknown actionType adds no path, so serviceUrl becomes the bare base URL.
		if("CL0".equals(type)){ // 취소요청
			builder.append("/lite/cancelProcess.jsp");				
		}else if("CI0".equals(type)){ // 거래정보조회
			builder.append("/lite/tidInfoProcess.jsp");
		}else if("AQ0".equals(type)){ // 매입요청
			builder.append("/lite/acquReqProcess.jsp");
		}else if("PY0".equals(type)){						
			// PayMethod only matters for PY0, and any method not listed falls through to the
			// general card endpoint.
			if("CASHRCPT".equals(paymethod)){ // 현금영수증 
				builder.append("/lite/cashReceiptProcess.jsp");				
			}else if("BILL".equals(paymethod)){ // 빌링 결제
				builder.append("/lite/billingProcess.jsp");				
			}else if("BILLKEY".equals(paymethod)) {	// 빌키발급
				builder.append("/lite/billkeyProcess.jsp");								
			}else if("ESCROW".equals(paymethod)) {	// 구매안전서비스
				builder.append("/lite/escrowProcess.jsp");								
			}else if("MOBILE_AUTH".equals(paymethod)) {	// 간편휴대폰결제
				builder.append("/lite/mobileAuth.jsp");								
			}else if("MOBILE_BILL".equals(paymethod)) {	// 간편휴대폰결제
				builder.append("/lite/mobileBill.jsp");								
			}else if("MOBILE_BILLING".equals(paymethod)) {	// 휴대폰결제
				builder.append("/lite/mobileBillingProcess.jsp");								
			}else if("MOBILE_AUTH_REQ".equals(paymethod)) {	// 간편휴대폰결제 인증요청
				builder.append("/lite/mobileConfirmRequest.jsp");								
			}else if("MOBILE_AUTH_RES".equals(paymethod)) {	// 간편휴대폰결제 인증결과
				builder.append("/lite/mobileConfirmResult.jsp");								
			}else if("CARD_ARS".equals(paymethod)) {	// ARS 결제
				builder.append("/lite/cardArsProcess.jsp");								
			}else if("MOBILE_AUTH_NS".equals(paymethod)) { // 간편휴대폰 (NS)
				builder.append("/lite/mobileAuth_NS.jsp");
			}else if("OM_SUB_INS".equals(paymethod)) { // OM PAY 서브몰등록 
				builder.append("/lite/payproxy/subMallSetProcess.jsp");
			}else if("OM_SUB_PAY".equals(paymethod)) { // OM PAY 서브몰 인증
				builder.append("/lite/payproxy/subMallIcheProcess.jsp");
			}else if("LOTTE_POINT".equals(paymethod)){ // 롯데 잔여포인트 조회
				builder.append("/api/checkLottePoint.jsp");
			}else if("HPBILLKEY".equals(paymethod)){ // 빌링키 요청
				builder.append("/lite/hpBillkeyProcess.jsp");
			}else if("HPCARD_AUTH".equals(paymethod)){ // 결제요청
				builder.append("/lite/hpCardAuthProcess.jsp");
			}else if("HPCARD_BILLKEY".equals(paymethod)){ // 빌링키 결제
				builder.append("/lite/hpCardBillkeyProcess.jsp");
			}
			else{
				builder.append("/lite/payProcess.jsp");//일반 카드결제
			}
		}
		
		serviceUrl = builder.toString();	
		logInfo("# Request Infomation url ["+builder.toString()+"]");	
	}
	
	/**
	 * 전문 생성
	 * @param requestData
	 * @return requestMessage 요청전문
	 * @throws Exception
	 */
	private String makeRequestText(HashMap<String, String> requestData) throws Exception
    {
        
        StringBuffer data = new StringBuffer();
        Set tempSet = requestData.keySet();
        	if(tempSet == null)
        	{
        		logInfo("No request infomation!!");
        	}
            Object[] values = tempSet.toArray();
            String key;
            String value;
            // Iterates in HashMap order, so field order in the message is not fixed.
            for (int i = 0; i < tempSet.size(); i++)
            {
                key = (String)values[i];

                value = requestData.get(key);
                // Null and empty values are left out entirely, so a field cannot be sent as empty.
                if(value == null || value.equals("")){
                	 continue;
                }else{	
	                data.append(key);			
	    			data.append("=");
	    			// Only values are URL-encoded, in EUC-KR, and each pair ends with "&"; for
	    			// example {MID=abc, Amt=1000} gives "MID=abc&Amt=1000&" in some order.
	    			data.append(URLEncoder.encode(value, "euc-kr"));
	                data.append("&");
                }
                
            }

        return data.toString();
    }
	
	/**
	 * 기본 timeout 으로 PG 서버에 전송
	 * @return 응답전문
	 * @throws Exception
	 */
	private String connectToServer() throws Exception {        
		return connectToServer4NS(READ_TIME_OUT);
    }


    /**
     * The NS variant takes an explicit timeout so the net-cancel retry can use its own value;
     * every exception is recorded as JL30 and isOk false before it is rethrown.
     */
    private String connectToServer4NS(int timeout) throws Exception {

        HttpsURLConnection connection = null;
        PrintWriter pw =null;
        BufferedReader resultReader =null;
        String sendData = "";
        StringBuffer buf = new StringBuffer();
        URL url = null;
        String returnStr = null;
		try{
			url = new URL(serviceUrl);			
			
			temp = new StringBuffer();
			temp.append(pid).append("PG \uc11c\ubc84 \uc811\uc18d :: ").append(serviceUrl);
			
			logInfo(temp.toString());
	
			connection = (HttpsURLConnection) url.openConnection();
			
			// SSL 설정
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			// Null key and trust managers select the JVM defaults, so the server certificate is
			// checked against the default trust store.
			sc.init(null, null, new SecureRandom());
			connection.setSSLSocketFactory(sc.getSocketFactory());
			// HttpsURLConnection calls this verifier only after its built-in hostname check fails,
			// and returning false keeps that rejection.
			connection.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						// 기본 호스트 검증에 실패한 경우 허용하지 않음
			        	return false;  
			        }
			});	
			
			connection.setRequestMethod("POST");			
			connection.setConnectTimeout(timeout);			
			connection.setReadTimeout(timeout);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// This is a static setting, so it affects every HttpURLConnection in the JVM, not just
			// this one.
			HttpsURLConnection.setFollowRedirects(true);
            connection.connect();
	        
	        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
	        // The body comes from a copy of the current requestData, which is why
	        // requestNetCancel's changes reach the cancel request.
	        sendData = makeRequestText(makeParam());
            
	        logInfo("Before Sending Data:" + CnsPayUtils.masking(sendData, "&", "="));          
 
            // writeBytes keeps only the low byte of each char, which is enough because the body is
            // all URL-encoded ASCII.
            dos.writeBytes(sendData);
	        dos.flush();
	        dos.close();
	        
	        int resCode = connection.getResponseCode();
	
	        if (resCode ==200) {
	        	// Reads the whole body one char at a time as EUC-KR until end of stream.
	        	BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "euc-kr"));
	        	
	            int c;
	            while((c = br.read()) != -1){ 
	              
	            	buf.append((char)c);
	            }
	            returnStr = buf.toString();
	        }
	        else{
	            // Any non-200 status returns this fixed text instead of a body; it contains no
	            // "=", so parseResult later fails with JL40.
	            returnStr = "{\"RESULT_CODE\" : AAAA, \"RESULT_MSG\" : \"Connection Error\"}";
	            logInfo(returnStr);
	        }
	
	        logInfo("HttpsURLConnection Result:" + resCode);
		}catch(Exception e){
			resultData.put("ResultCode", "JL30");
			resultData.put("ResultMsg", "PGWEB\uc11c\ubc84 \ud1b5\uc2e0\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
			isOk = false;
			temp = new StringBuffer();
			temp.append(pid).append("RESULT :: [JL30] PGWEB\uc11c\ubc84 \ud1b5\uc2e0\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
			log.error(temp.toString());
			throw e;
		}finally{
			// Only one branch of this chain can run, and connection is non-null once
			// openConnection has succeeded.
			if(connection != null) {
				connection.disconnect();
			}else if(pw  != null){
				pw.close();
			}else if(resultReader != null){
				try{
					resultReader.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}	
		}
		
		
		// Trimming drops trailing newlines before the reply is checked for FAIL and split on "|".
		return returnStr.trim();
   
    }
	/**
	 * Makes a shallow copy of requestData with null values replaced by "", which makeRequestText
	 * then skips like any empty value.
	 */
	private HashMap<String, String>	 makeParam() throws Exception{
		String	keyString 	= "";
		String	value		= "";
		
		Set keySet = requestData.keySet();
		HashMap<String, String> params = new HashMap<String, String>();
	        	
		Iterator iter = keySet.iterator();
		
		while (iter.hasNext()) {
			keyString 	= (String) iter.next();
			value		= "";
			
			if(requestData.get(keyString) != null){
				value	= requestData.get(keyString);
			}
			
			params.put(keyString, value);
		}
		return params;
	}
	/**
	 * 
	 *<pre>
	 * Method ID : parseResult
	 * method 설명 : 응답전문을 파싱함 
	 *</pre>
	 * @param resultMessage
	 * @throws Exception
	 */
	private void parseResult(String resultMessage) throws Exception {
		
		if(resultMessage == null){
			throw new Exception("CNSPAY_41");
		}
		// 결과 파싱
		String[] parsedArr = resultMessage.split("\\|");							
		for(int i=0; i<parsedArr.length; i++){	
			// Splits at the first "=", so a value may itself contain "="; a piece with no "=",
			// including an empty reply, throws StringIndexOutOfBoundsException, which is reported
			// as JL40.
			String key=parsedArr[i].substring(0,parsedArr[i].indexOf("="));
			String value=parsedArr[i].substring(parsedArr[i].indexOf("=")+1);
			resultData.put(key, value);
		}															
	}
	
	
	/**
	 * TID 생성규칙 
	 * @param mid 가맹점아이디
	 * @param svcCd 
	 * @return tid 
	 */
	private String generateTID( String mid, String svcCd){
		
		// A new formatter for each call, since SimpleDateFormat instances are not thread-safe.
		SimpleDateFormat sdfyyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");			
		Random random = new Random();
		int iRandom = random.nextInt(10000);
		long mills = System.currentTimeMillis();
						
		String randomText = String.valueOf(iRandom);
		String randomStr = "";
		
		// Left-pads the random number to four digits, for example 7 gives "0007" and 42 gives
		// "0042".
		if(iRandom<10){
			randomStr  = "000" + randomText;
		}else if(iRandom<100){
			randomStr  = "00" + randomText;
		}else if(iRandom<1000){
			randomStr  = "0" + randomText;
		}else {
			randomStr = randomText;
		}									
		
		StringBuffer sb = new StringBuffer();
		// With a 10-character MID the result is 10 + 2 + 2 + 12 + 4 = 30 characters, the TID
		// length that seteAcquReqParam requires.
		sb.append(mid);//mid
		sb.append(getSvcCd(svcCd));//서비스코드
		sb.append("01");	//결제수단코드 
		sb.append(sdfyyMMddHHmmss.format(new Date(mills)));//초단위
		sb.append(randomStr);//랜덤값 4자리
		
		return sb.toString();				
	}	
	
	private String getSvcCd(String svcCd){
		// Unlisted methods and null map to "00"; CELLPHONE and both mobile billing methods share
		// "05".
		if("CARD".equals(svcCd) || "BILL".equals(svcCd) || "KAKAOPAY".equals(svcCd)){
			return "01";
		}else if("BANK".equals(svcCd)){
			return "02";
		}else if("VBANK".equals(svcCd)){
			return "03";
		}else if("CELLPHONE".equals(svcCd)){
			return "05";
		}else if("MOBILE_BILLING".equals(svcCd)){
			return "05";
		}else if("MOBILE_BILL".equals(svcCd)){
			return "05";
		}else if("SMILEPAY".equals(svcCd)){
			return "20";
		}
		
		return "00";
	}
	
	/**
	 * 숫자로만 이루어졌는지 확인
	 * @param str
	 * @return
	 */
	private boolean isNumeric(String str) {
		
		// Needs at least one digit, so an empty string fails, and there is no sign or decimal
		// point.
		return Pattern.matches("[0-9]+", str);
	}
	
	/**
	 * 현재시간 구하기 yyyyMMddHHmmss 기준
	 * @return yyyyMMddHHmmss형태  
	 */
	public final synchronized String getyyyyMMddHHmmss() {
		// Returns the current local time as 14 digits, year first, with a fresh formatter each
		// call.
		SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
		return yyyyMMddHHmmss.format(new Date());
	}
	
		
	  
}
