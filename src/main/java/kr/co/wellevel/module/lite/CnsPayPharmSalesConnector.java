/*
 * Sends pharmacy and sales-rep registration requests to a payment server by HTTP POST and turns
 * its pipe-delimited reply into result entries. Callers construct the connector, optionally call
 * setLogHome, then setCnsPayHome, fill requestData through setRequestData or addRequestData, run
 * requestAction, and read outcomes with getResultData. Inside requestAction the stages run in
 * order: choose the URL, build and log the request text, post, and parse the reply. The shared
 * isOk flag gates each stage, and a failing stage writes a JLxx ResultCode and ResultMsg into
 * resultData. If posting throws, the same request data is rewritten as a cancel request and sent
 * to cancelUrl.
 */
package kr.co.wellevel.module.lite;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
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

import kr.co.wellevel.module.lite.util.CnsPayLogUtil;
import kr.co.wellevel.module.lite.util.CnsPayProperties;
import kr.co.wellevel.module.lite.util.CnsPayUtils;
import kr.co.wellevel.module.lite.util.WebParamsCrypto;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * Holds the state of one request, so one instance is needed per request; isOk is only ever set
 * back to false, so after a failure later requestAction calls on the same instance skip every
 * stage.
 */
public class CnsPayPharmSalesConnector {
	
	/* Log Util */
	private Logger log;

	/* 전송 서비스 URL */
	private String serviceUrl;
	
	/* 요청 정보 */
	private HashMap requestData;
	
	/* 실행결과 */
	private HashMap resultData;
	
	/* CnsPay Properties */
	private CnsPayProperties niceProps;
	
	/* 정상처리여부 */
	private boolean isOk = true;
	
	/* 로그 구분용 PID */
	private String pid;

	/* 망취소 URL */
	private String cancelUrl;

	/* 로그 루트 */
	private String logHome;
	
	/* 로그데이터 */
	private StringBuffer temp;
	
	
	/**
	 * 생성자
	 */
	public CnsPayPharmSalesConnector(){
		requestData = new HashMap();
		resultData = new HashMap();
		pid = CnsPayUtils.getPID();
	}
	
	/**
	 * 로그 디렉토리 설정
	 * @param logPath
	 */
	public void setLogHome(String logPath) {
		// Only takes effect if called before setCnsPayHome, because setCnsPayHome fills logHome
		// only when it is still null and creates the logger there.
		logHome = logPath;
	}
	
	/**
	 * payHome 설정
	 * @param path
	 */
	public void setCnsPayHome(String path) {
		System.out.println(path);
		try{
			System.out.println("path 00");
			// If loading properties throws, JL01 is stored and isOk becomes false, so log stays
			// null and every later stage is skipped.
			niceProps = new CnsPayProperties(path);
			System.out.println("path 11");
		} catch(Exception e){
			resultData.put("ResultCode","JL01");
			resultData.put("ResultMsg","CnsPayHome directory 설정 오류입니다.");
			isOk = false;
		}
		if(isOk){
			/* 로그 정보 설정 */
			if(logHome == null){
				// For example, a path of "/opt/cnspay" gives "/opt/cnspay/log".
				logHome = path + "/log";
			}
			System.out.println("Log Dir : " + logHome);
			try{
				// A failure here leaves log null, so the start line below is skipped and JL02 is
				// the result.
				log = CnsPayLogUtil.getInstance().getLogger("CnsPay", logHome, niceProps.getProperty("LOG_SEVERITY"));
			} catch(Exception e) {
				resultData.put("ResultCode","JL02");
				resultData.put("ResultMsg","로그 설정 중 오류가 발생했습니다.");
				isOk = false;
			}
			
			temp = new StringBuffer();
			
			/* 로그시작 */
			temp.append(pid).append("Start CnsPay ( VERSION : ");
			temp.append(CnsPayUtils.getCnsPayVersion()).append(" ) ");
			if(log != null) log.info(temp.toString());
		}
	}
	
	/**
	 * http post 방식의 페이지간 이동시 parameter 설정
	 * @param request
	 */
	public void setRequestData(HttpServletRequest request) {
		// The TreeMap copy orders parameters by name, and only the first value of a multi-valued
		// parameter is kept (value[0]); the synchronized block is needed to iterate a
		// synchronizedSortedMap.
		SortedMap sMap = Collections.synchronizedSortedMap(new TreeMap(request.getParameterMap()));
		
		synchronized (sMap) {
			Set temp = sMap.keySet();
			Object[] values = temp.toArray();
			for (int i = 0; i < temp.size(); i++) {
				String key   = (String) values[i];
				String[] value = (String[])sMap.get(key);
				requestData.put(key, value[0]);
			}
		}
	}
	
	/**
	 * request data 추가
	 * @param key
	 * @param value
	 */
	public void addRequestData(String key, String value) {
		// A later put replaces any earlier value under the same key, so calling this after
		// setRequestData overrides form parameters; a null value makes URL encoding in
		// makeRequestText fail, which is reported as JL20.
		requestData.put(key, value);
	}
	
	/**
	 * 요청 실행
	 */
	public void requestAction() {
		String requestMessage = "";
		String resultMessage = "";
		System.out.println("00000");
		if(isOk){
			System.out.println("111111");
			try{
				// A missing actionType is passed as null, so setActionType's null check gives JL10.
				// An unknown value raises no error and leaves serviceUrl as the bare MMS_URL.
				setActionType((String) requestData.get("actionType"));
				System.out.println("2222222");
				temp = new StringBuffer();
				temp.append(pid).append("파라메터 체크 :: ").append("정상");
				log.info(temp.toString());
			} catch(Exception e) {
				if("CNSPAY_10".equals(e.getMessage())){
					resultData.put("ResultCode", "JL10");
					resultData.put("ResultMsg", "actionType 설정이 잘못되었습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL10] actionType 설정이 잘못되었습니다.");
					log.error(temp.toString());
				} else {
					resultData.put("ResultCode", "JL11");
					resultData.put("ResultMsg", "요청페이지 파라메터가 잘못되었습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL11] 요청페이지 파라메터가 잘못되었습니다.");
					log.error(temp.toString());
				}
				isOk = false;
			}
		}
		if(isOk){
			try{
				System.out.println("33333");
				// The POST body is built separately by makeParam from requestData; this step logs
				// every field and can fail with JL20 before any network call.
				requestMessage = makeRequestText(requestData);
				System.out.println("44444");
			} catch ( Exception mErr ) {
				mErr.printStackTrace();
				resultData.put("ResultCode", "JL20");
				resultData.put("ResultMsg", "전문생성중 오류가 발생하였습니다.");
				isOk = false;
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL20] 전문생성중 오류가 발생하였습니다.");
				log.error(temp.toString());
			}
		}

		if(isOk){
			try{
				System.out.println("55555");
				resultMessage = connectToServer();
				System.out.println("66666");
				// A non-200 reply returns "FAIL_<status>" after connectToServer has already stored
				// JL34, so it ends processing without a cancel request.
				if( resultMessage.startsWith( "FAIL" ) ){
					isOk = false;	
				} else {
					temp = new StringBuffer();
					temp.append(pid).append("PGWEB 통신 :: ").append("정상");
					log.info(temp.toString());
				}
			} catch ( Exception cErr ) {
				/* 망취소 */

				WebParamsCrypto crypto = new WebParamsCrypto((String)requestData.get("EncodeKey"));

				// cancelUrl is set by setActionType from MMS_URL.
				serviceUrl = cancelUrl;
				
				// The remaining original fields stay in requestData and go out with the cancel
				// request; CancelAmt is the full amount, decrypted from the encrypted Amt using
				// EncodeKey.
				requestData.put("actionType","CL0");
				requestData.put("CancelIP", requestData.get("MallIP"));
				requestData.put("CancelAmt", crypto.decrypt((String)requestData.get("Amt")));
				requestData.put("CancelMsg", "NICE_NET_CANCEL");
				requestData.put("PartialCancelCode", "0");

				// The cancel reply is not parsed: JL32 is reported if the cancel post completes
				// without an exception, and JL33 if it throws, replacing any code connectToServer
				// stored for the first attempt.
				String resultCode = "JL32";
				String resultMsg ="PGWEB서버 통신중 오류가 발생하였습니다. (NET_CANCEL)";
				
				try{
					requestMessage =makeRequestText(requestData);
					resultMessage = connectToServer();	
				} catch ( Exception ce ) {
					log.error("망상취소 오류 : " + ce.getMessage());
					ce.printStackTrace();
					resultCode = "JL33";
					resultMsg = "네트웍이 불안정으로 승인 실패하였습니다. 결제가 비 정상 처리 될 수 있으니 거래내역을 반드시 확인해주십시오.";
				}

				resultData.put("ResultCode", resultCode );
				resultData.put("ResultMsg", resultMsg);

				isOk = false;
			}
		}
		/* 결과 전문 파싱 */
		if(isOk){
			try{
				// Server fields are copied into resultData, so a ResultCode or ResultMsg from the
				// reply replaces any value stored earlier.
				parseResult(resultMessage);
				temp = new StringBuffer();
				temp.append(pid).append("수신 전문 처리 :: ").append("정상");
				log.info(temp.toString());
			} catch ( Exception pErr ) {
				if("CNSPAY_41".equals(pErr.getMessage())){
					resultData.put("ResultMsg", "JL41");
					resultData.put("ResultMsg", "응답전문이 없습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL41] 응답전문이 없습니다.");
					log.error(temp.toString());
				} else {
					resultData.put("ResultCode", "JL40");
					resultData.put("ResultMsg", "응답전문 처리 중 오류가 발생하였습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL40] 응답전문 처리 중 오류가 발생하였습니다.");
					log.error(temp.toString());
				}
				isOk = false;
			}
		}
		
		if(isOk){
			temp = new StringBuffer();
			temp.append(pid).append("RESULT :: [").append(resultData.get("ResultCode"));
			temp.append("] ").append(resultData.get("ResultMsg"));
			log.info(temp.toString());
			temp = new StringBuffer();
			temp.append(pid).append("End CnsPay");
			log.info(temp.toString());
		}
	}
	
	/**
	 * 결과 정보 얻음
	 * @param key
	 * @return
	 */
	public String getResultData(String key){
		// Missing keys give an empty string rather than null, so callers can compare results
		// directly.
		if(resultData.get(key) == null){
			return "";
		}
		return (String)resultData.get(key);
	}
	
	/**
	 * 전송 서비스 URL 설정
	 * @throws Exception
	 */
	private void setActionType(String actionType) throws Exception{
		
		// requestAction maps this message to JL10; any other exception from this method becomes
		// JL11.
		if(actionType == null) {
			throw new Exception("CNSPAY_10");
		}
		
		StringBuffer  builder = new StringBuffer();
		
		/* 서비스 서버 */
		builder.append(niceProps.getProperty("MMS_URL"));
		// The cancel URL is set before the actionType branch, so it is available for the cancel
		// request in requestAction whatever type was requested.
		cancelUrl = niceProps.getProperty("MMS_URL") + "/lite/cancelProcess.jsp";
		System.out.println("actionType : " + actionType);
		if ("REG".equals( actionType )){	
			builder.append("/pharm/inf/reg.jsp");
			temp = new StringBuffer();
			temp.append(pid).append("전문 type :: 약국 + 약국코드 + 영업사원 등록");
			log.info(temp.toString());
		} else if ("CHG".equals( actionType )){
			builder.append("/pharm/inf/chg.jsp");
			temp = new StringBuffer();
			temp.append(pid).append("전문 type :: 약국 수정");
			log.info(temp.toString());
		} else if ("PHARMCD_CAN".equals( actionType )){
			builder.append("/pharm/inf/pharmcd_can.jsp");
			temp = new StringBuffer();
			temp.append(pid).append("전문 type :: 약국코드 삭제");
			log.info(temp.toString());
		} else if("SALES_ADD".equals(actionType)){
			builder.append("/pharm/inf/sales_add.jsp");
			temp = new StringBuffer();
			temp.append(pid).append("전문 type :: 영업사원 등록");
			log.info(temp.toString());
		} else if("SALES_DEL".equals(actionType)){
			builder.append("/pharm/inf/sales_del.jsp");
			temp = new StringBuffer();
			temp.append(pid).append("전문 type :: 영업사원 삭제");
			log.info(temp.toString());
			System.out.println(temp.toString());
		}
		 
		serviceUrl = builder.toString();
	}
	
	/**
	 * 전문생성 ( request 데이터를 가지고 전문을 생성한다.)
	 * @param requestData
	 * @return
	 * @throws Exception
	 */
	private String makeRequestText(HashMap requestData) throws Exception{
		temp = new StringBuffer();
		temp.append(pid).append("송신 전문 상세 내역 ===============");
		log.info(temp.toString());
		StringBuffer data = new StringBuffer();
		// HashMap iteration order is unspecified, so field order in the text can vary; every pair
		// ends with '&', so {a=1} gives "a=1&".
		Set    tempSet = requestData.keySet();
		Object[] values = tempSet.toArray();
		for(int i = 0; i < tempSet.size(); i++){
			String key = (String) values[i];
			String value = (String) requestData.get(key);
			String logValue = CnsPayUtils.requestMask(key, value);
			System.out.println("key : "+key+" value : "+logValue);
			data.append(key).append("=");
			// Values are URL-encoded as EUC-KR, while keys are appended as they are.
			data.append(URLEncoder.encode(value, "euc-kr")).append("&");
			temp = new StringBuffer();
			temp.append(pid).append(" - ").append(key);
			temp.append(" : ").append(logValue);
			log.debug(temp.toString());
		}
		log.info(pid + "전문 생성 :: " + "정상");
		log.info(pid + "송신 전문 상세 내역 끝=============");
		
		return data.toString();
	}
	
	/**
	 * 결제 서버와 연결
	 * @return
	 */
	private String connectToServer() throws Exception {
		String returnStr = null ;
	    
	    HttpClient client = new HttpClient();

	    // Connecting may take up to 5 seconds and each read up to 25 seconds before a timeout
	    // exception is thrown.
	    client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
	    client.getHttpConnectionManager().getParams().setSoTimeout(25000);        

		System.out.println("serviceUrl : " + serviceUrl);

	    PostMethod postMethod = new PostMethod(serviceUrl);

        NameValuePair[] params = makeParam();
        postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=EUC-KR");
	    // The form fields come from requestData through makeParam, sent with an EUC-KR content
	    // type.
	    postMethod.setRequestBody(params);      
	    
        int statusCode = 0 ; 
            
        try {
            try {
		        // Only a SocketTimeoutException stores JL33 here; other exceptions propagate with
		        // no result code, and requestAction's cancel handling then sets one.
		        statusCode = client.executeMethod(postMethod);      
            }catch(SocketTimeoutException ste) {
			    resultData.put("ResultCode", "JL33");
			    resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.(Connect fail)");
			    isOk = false;
			    temp = new StringBuffer();
			    temp.append(pid).append("RESULT :: [JL33] PGWEB서버 통신중 오류가 발생하였습니다.");
			    log.error(temp.toString());
		        throw ste ; 
            }
        
            if( statusCode != 200) {
			    resultData.put("ResultCode", "JL34");
			    resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.(Connect fail)");
			    isOk = false;
			    temp = new StringBuffer();
			    temp.append(pid).append("RESULT :: [JL34] PGWEB서버 통신중 오류가 발생하였습니다.").append(" [").append(statusCode).append("]");
			    log.error(temp.toString());
			    log.error(returnStr);
			    return "FAIL_" + statusCode;
            }

            returnStr = postMethod.getResponseBodyAsString();
            log.info("결제 결과 수신 OK");
        }catch ( Exception e) {
            throw e ; 
        } finally {
            // Runs on a normal return, on the non-200 early return and on an exception, so the
            // connection is released in each case.
            postMethod.releaseConnection(); 
        }

        // Trimming removes surrounding whitespace such as a trailing newline before parseResult
        // splits the reply.
        return returnStr.trim();
	}
	
	/**
	 * POST 방식 파라매터 생성  
	 * @return
	 * @throws Exception
	 */
	private NameValuePair[] makeParam() throws Exception {
		
		// Null values are sent as empty strings here, unlike makeRequestText, which would fail on
		// them.
		Set keySet = requestData.keySet() ; 
		// The array is sized to the key count and the key set is iterated once, so every slot is
		// filled in order.
		NameValuePair[] params = new NameValuePair[keySet.size()] ; 
		Iterator iter = keySet.iterator() ; 
		int i = 0;

		while(iter.hasNext() ) {
			String keyString = (String)iter.next() ; 
			String value = "";

			if ( requestData.get(keyString) != null) {
				value = (String)requestData.get(keyString) ;
			}

			params[i] = new NameValuePair(keyString, value) ; 
			
			i++;
		}

		return params;
	}
	
	/**
	 * 결제 서버 연결 
	 * @param data
	 * @return
	 * @throws Exception
	 */
	private String connectToServer( String data ) throws Exception {
		HttpURLConnection connection = null;
		PrintWriter pw = null;
		BufferedReader resultReader = null;
		URL url = null;
		String returnStr = null ;
		
		try{
		// Posts the given text as the raw body through HttpURLConnection, with 5-second connect
		// and read timeouts, and reads the reply as EUC-KR lines, each ending with "\n".
		url = new URL(serviceUrl);
		temp = new StringBuffer();
		temp.append(pid).append("PG 서버 접속 :: ").append(serviceUrl);
		log.info(temp.toString());
		connection = (HttpURLConnection)url.openConnection();
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setDoOutput(true);
		
		pw = new PrintWriter(connection.getOutputStream());
		pw.write(data);
		pw.flush();
		
		int responseCode = connection.getResponseCode();
		temp = new StringBuffer();
		temp.append(pid).append("서버로부터 응답 : ").append(responseCode);
		log.info(temp.toString());
		
		if(responseCode != 200) {
			// Returns a FAIL marker without storing a result code; the finally block still runs.
			return "FAIL_" + responseCode;
		} else {
			resultReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "euc-kr"));
			
			StringBuffer buf = new StringBuffer();
			String readString = null ;
			
			while((readString = resultReader.readLine()) != null) {
				buf.append(readString + "\n");
			}
			returnStr = buf.toString();
		  }
	  } catch(Exception e) {
			// Any exception here records JL30 and is rethrown to the caller.
			resultData.put("ResultCode", "JL30");
			resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.");
			isOk = false;
			temp = new StringBuffer();
			temp.append(pid).append("RESULT :: [JL30] PGWEB서버 통신중 오류가 발생하였습니다.");
			log.error(temp.toString());

			throw e;
	  } finally {
		if(connection != null)
			connection.disconnect();
		else if(pw != null)
			pw.close();
		else if(resultReader != null) {
			try {
				resultReader.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	  }
		
		return returnStr.trim();
	}

	/**
	 * 응답 전문 파싱( 전문을 파싱하여 resultData에 저장 )
	 * @param resultMessage
	 * @throws Exception
	 */
	private void parseResult(String resultMessage) throws Exception{
		if(resultMessage == null){
			throw new Exception("CNSPAY_41");
		}
		temp = new StringBuffer();
		temp.append(pid).append("수신전문 [").append(resultMessage).append("]");
		log.info(temp.toString());
		// Expects key=value pairs separated by '|', so "ResultCode=0000|ResultMsg=OK" gives two
		// entries.
		String[] parsedArr = resultMessage.split("\\|");
		temp = new StringBuffer();
		temp.append(pid).append("수신 전문 상세 내역 ===============");
		log.info(temp.toString());
		for(int i = 0; i < parsedArr.length; i++){
			// Only the first '=' splits a pair, so values may contain '='; a piece without '='
			// makes indexOf return -1 and substring throw, which requestAction reports as JL40.
			String key = parsedArr[i].substring(0,parsedArr[i].indexOf("="));
			String value = parsedArr[i].substring(parsedArr[i].indexOf("=")+1);
			temp = new StringBuffer();
			temp.append(pid).append(" - ").append(key);
			temp.append(" : ").append(value);
			log.debug(temp.toString());
			resultData.put(key,value);
		}
	}
	
	/**
	 * Builds an ID from mid, the two-digit service code, "01", a 12-digit yyMMddHHmmss timestamp
	 * and four digits taken from System.nanoTime().
	 */
	private String generateTID(String mid, String svcCd){
		long mills = System.currentTimeMillis();
		long nano = System.nanoTime();
		SimpleDateFormat sdfyyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
		
		String nanoText = String.valueOf(nano);
		
		int len = nanoText.length();
		StringBuffer sb = new StringBuffer();
		
		sb.append(mid);
		sb.append(getSvcCd(svcCd));
		sb.append("01");
		sb.append(sdfyyMMddHHmmss.format(new Date(mills)));
		// Takes the four characters starting nine from the end, so a nanoTime text of
		// "123456789012345" (length 15) gives substring(6, 10) = "7890"; the text must be at least
		// nine characters long.
		sb.append(nanoText.substring(len-9, (len-9)+4));
		
		return sb.toString();
	}
	
	/**
	 * CELLPHONE and MOBILE_BILLING both give "05", and null or any unlisted value gives "00".
	 */
	private String getSvcCd(String svcCd){
				
		if("CARD".equals(svcCd)){
		    return "01";
		}else if("BANK".equals(svcCd)){
		    return "02";
		}else if("VBANK".equals(svcCd)){
		    return "03";
		}else if("CELLPHONE".equals(svcCd)){
		    return "05";
		}else if("MOBILE_BILLING".equals(svcCd)){
			return "05";
		}else{
		    return "00";
		}
	}
}
