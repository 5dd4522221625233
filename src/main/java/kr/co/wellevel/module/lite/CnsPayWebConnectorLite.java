/*
 * Sends one payment-gateway request over HTTP POST and collects the reply into a result map. The
 * request is built from servlet parameters plus any added keys. Call in this order: setLogHome
 * (optional), setCnsPayHome to load properties and the logger, then setRequestData and/or
 * addRequestData, then requestAction, then read values with getResultData. requestAction runs five
 * steps, each gated by the shared isOk flag: check parameters, build the message, connect, parse
 * the reply, log. Any failure stores a JL error code and message in resultData and skips the later
 * steps. If the connection throws, the same request map is rewritten as a cancel request and sent
 * to the cancel URL. The instance state (temp, serviceUrl, cancelUrl, isOk) is shared across these
 * calls, so one instance serves one transaction.
 */
package kr.co.wellevel.module.lite;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kr.co.wellevel.module.lite.util.CnsPayLogUtil;
import kr.co.wellevel.module.lite.util.CnsPayProperties;
import kr.co.wellevel.module.lite.util.CnsPayUtils;
import kr.co.wellevel.module.lite.util.WebParamsCrypto;

import org.apache.log4j.Logger;

public class CnsPayWebConnectorLite {
    /**
     * Stays null until setCnsPayHome creates it. requestAction and its helpers call it directly,
     * so setCnsPayHome must succeed before requestAction.
     */
    private Logger log; 
    
    /**
     * Set by setActionType from CNSPAY_URL plus a JSP path, replaced by cancelUrl in the
     * net-cancel branch, and read by connectToServer.
     */
    private String serviceUrl;	//요청전문을 보낼 서버 주소
    /**
     * Every value is expected to be a String, because makeRequestText casts each one.
     */
    private HashMap requestData; //요청 데이터
    /**
     * Holds both the JL error codes set locally and the key/value pairs parsed from the server
     * reply; parsed keys overwrite existing ones.
     */
    private HashMap resultData;  //응답 데이터
    
    private CnsPayProperties niceProps; 	  //환경설정 데이터
    /**
     * Starts true and is only ever set to false. Once false, every later step of requestAction is
     * skipped, and nothing in this class resets it.
     */
    private boolean  isOk=true; 	  //성공여부    
    /**
     * Prefixed to every log line so the lines of one transaction can be grouped.
     */
    private String   pid;           // 로그구분
    /**
     * Computed in setActionType for every action type, so the net-cancel branch has a target even
     * when the original request was not a cancel.
     */
    private String   cancelUrl;
    private String   logHome;      
    private StringBuffer temp;      //로그용 임시 버퍼
    
    public CnsPayWebConnectorLite(){
        this.requestData = new HashMap();
        this.resultData = new HashMap();
        this.pid =  CnsPayUtils.getPID();  //로그용 ProcessID
    }
    
    /**
     * Takes effect only when called before setCnsPayHome; otherwise logHome defaults to the
     * properties path plus "/log", e.g. "conf" gives "conf/log".
     */
    public void setLogHome(String logPath){
        this.logHome = logPath;
    }
    
    //CnsPay.properties 파일 path설정
    public void setCnsPayHome(String path){        
        // If the properties fail to load, JL01 is recorded and isOk becomes false, so no logger is
        // created and requestAction later does nothing.
        try{ 
            this.niceProps = new CnsPayProperties(path);            
        } catch (Exception e){
            resultData.put("ResultCode", "JL01");
            resultData.put("ResultMsg", "CnsPayHome directory 설정 오류입니다.");
            this.isOk = false;
        }

        if(this.isOk){
            if (this.logHome == null){
                logHome = path + "/log";
            }

            //로그객체 생성
            try {
                // The severity level comes from the LOG_SEVERITY property of the file just loaded.
                log = CnsPayLogUtil.getInstance().getLogger("CnsPay", logHome, niceProps.getProperty("LOG_SEVERITY"));  //로그설정 
            } catch (Exception e){
                resultData.put("ResultCode", "JL02");
                resultData.put("ResultMsg", "로그 설정 중 오류가 발생했습니다.");
                this.isOk = false;
            }
            
            //cnspay 버젼 출력(console or log)
            temp = new StringBuffer();            
            temp.append(this.pid).append("Start CnsPay ( VERSION : ");
            temp.append(CnsPayUtils.getCnsPayVersion()).append(" ) ");
            // log is null here if logger creation failed, in which case the version line is
            // skipped.
            if (log != null) log.info(temp.toString());
        }
    }
    
    /*
     * 요청파라매터 데이터로 request Map생성
     * 반드시 MID, PayMethod, actionType 의 값은 포함되어야 합니다.
     */
    public void setRequestData(HttpServletRequest req){
        // The TreeMap orders parameters by name; the synchronized wrapper and block guard the
        // iteration below.
        SortedMap sMap = Collections.synchronizedSortedMap(new TreeMap(req.getParameterMap()));
        synchronized(sMap) {
            Set temp = sMap.keySet();
            Object [] values = temp.toArray();
            String key;
            String[] value;
            
            //request에서 넘어온 모든 파라메터를 requestData에 넣는다
            for (int i = 0; i < temp.size(); i++) {
                key = (String) values[i];
                value = (String[]) sMap.get(key);
                // Only the first value of a multi-valued parameter is kept, and a repeated key
                // overwrites an earlier one.
                this.requestData.put(key, value[0]);
            }   
        }

        //TID 설정, TID_INFO의 경우 TID가 없을경우 에러를 리턴하기 위해서 아래와 같은경우만 처리함
        if (!"CL0".equals(requestData.get("actionType")) && !"ESCROW".equals(requestData.get("PayMethod")) && !"TID_INFO".equals(requestData.get("PayMethod"))){
            requestData.put("TID", generateTID((String)requestData.get("MID"), (String)requestData.get("PayMethod")));
        }
    }
    
    /*
     * request Map에 파라매터 추가
     */
    public void addRequestData(String key, String value){
        // Overwrites any same-named parameter, including a TID generated by setRequestData.
        this.requestData.put(key, value);
    }    
    
    /*
     * 파라메터 수집후 실제 동작 및 실행
     */
    public void requestAction(){
        // Both strings are reused by the net-cancel branch of step 3.
        String requestMessage = "";
        String resultMessage = "";
        
        /************************
         * step 1. 파라메터 점검
         ***********************/
        if(isOk) {            
            try {
                // Concatenating with "" turns a missing PayMethod into the text "null", which
                // falls to the default payProcess.jsp branch. A null actionType throws CNSPAY_10.
                setActionType((String) requestData.get("actionType"), requestData.get("PayMethod")+"");
                temp = new StringBuffer();            
                temp.append(this.pid).append("파라메터 체크 :: 정상");
                log.info(temp.toString());
            } catch (Exception e){
                // The exception message separates a missing actionType (JL10) from any other
                // failure, such as properties not loaded (JL11).
                if("CNSPAY_10".equals(e.getMessage())){
                    resultData.put("ResultCode", "JL10");
                    resultData.put("ResultMsg", "actionType 설정이 잘못되었습니다.");
                    temp = new StringBuffer();            
                    temp.append(this.pid).append("RESULT :: [JL10] actionType 설정이 잘못되었습니다.");
                    log.error(temp.toString());
                } else {
                    resultData.put("ResultCode", "JL11");
                    resultData.put("ResultMsg", "요청페이지 파라메터가 잘못되었습니다.");
                    temp = new StringBuffer();            
                    temp.append(this.pid).append("RESULT :: [JL11] 요청페이지 파라메터가 잘못되었습니다.");
                    log.error(temp.toString());
                }
                this.isOk = false;
            }
        }
        
        /************************
         * step 2. 전문생성
         ***********************/
        if(isOk){                    
            try {
                requestMessage = makeRequestText(requestData);
            } catch (Exception e) {
                e.printStackTrace();
                resultData.put("ResultCode", "JL20");
                resultData.put("ResultMsg", "전문생성중 오류가 발생하였습니다.");
                this.isOk = false;
                
                temp = new StringBuffer();            
                temp.append(this.pid).append("RESULT :: [JL20] 전문생성중 오류가 발생하였습니다.");
                log.error(temp.toString());
            }
        }
        
        /************************
         * step 3. 서버 통신
         ***********************/
        if(isOk){        
            try {
                resultMessage = connectToServer(requestMessage);
                // A non-200 HTTP status comes back as "FAIL_<status>", e.g. "FAIL_500". It becomes
                // JL30 without a net cancel; only a thrown exception reaches the cancel branch
                // below.
                if (resultMessage.startsWith("FAIL")){
                    resultData.put("ResultCode", "JL30");
                    resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다. "+resultMessage);
                    this.isOk = false;
                } else {
                    temp = new StringBuffer();            
                    temp.append(this.pid).append("PGWEB 통신 :: 정상");
                    log.info(temp.toString());
                }
            } catch (Exception e) {
                //망상취소
                WebParamsCrypto crypto = new WebParamsCrypto((String)requestData.get("EncodeKey"));
                // cancelUrl was set in step 1, which must have succeeded for step 3 to run.
                this.serviceUrl = cancelUrl;    //취소처리용 URL설정                
                requestData.put("actionType", "CL0");
                requestData.put("CancelIP", requestData.get("MallIP"));
                // A plain digit string such as "15000" is sent as the cancel amount. Anything
                // else, including an empty string, is decrypted with the request's EncodeKey.
                if (isNumeric(""+requestData.get("Amt"))){
                    requestData.put("CancelAmt", requestData.get("Amt"));    
                } else {
                    requestData.put("CancelAmt", crypto.decrypt((String)requestData.get("Amt"))); //숫자가 아닌 경우 암호화된 금액으로 보고 복호화
                }                
                requestData.put("CancelMsg", "NICE_NET_CANCEL");
                requestData.put("PartialCancelCode", "0");
                requestData.put("NetCancelCode", "1");  //망상취소로 처리함.
                // The cancel reply is read but not parsed; the outcome is reported as JL31 whether
                // the cancel succeeded or not.
                try {
                    //취소전문생성
                    requestMessage = makeRequestText(requestData);
                    //취소서버접속
                    resultMessage = connectToServer(requestMessage);
                } catch (Exception ee){
                    log.error("망상취소 오류 : "+ee.getMessage());
                    ee.printStackTrace();
                }
                
                // connectToServer already stored JL30 before rethrowing; JL31 replaces it here to
                // mark that a cancel was attempted.
                resultData.put("ResultCode", "JL31");
                resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다. (NET_CANCEL)");
                this.isOk = false;                
            }
        }
        
        /************************
         * step 4. 응답 수신 처리 
         ***********************/
        if(isOk){                    
            try {
                // Parsed keys land in resultData, so ResultCode and ResultMsg now come from the
                // server.
                parseResult(resultMessage);
                temp = new StringBuffer();            
                temp.append(this.pid).append("수신 전문 처리 :: 정상");
                log.info(temp.toString());
            } catch (Exception e) {
                // CNSPAY_41 is thrown only for a null reply; any other parsing exception maps to
                // JL40.
                if ("CNSPAY_41".equals(e.getMessage())){
                    resultData.put("ResultMsg", "JL41");
                    resultData.put("ResultMsg", "응답전문이 없습니다.");
                    temp = new StringBuffer();            
                    temp.append(this.pid).append("RESULT :: [JL41] 응답전문이 없습니다.");
                    log.error(temp.toString());
                } else {
                    resultData.put("ResultCode", "JL40");
                    resultData.put("ResultMsg", "응답전문 처리 중 오류가 발생하였습니다.");
                    temp = new StringBuffer();            
                    temp.append(this.pid).append("RESULT :: [JL40] 응답전문 처리 중 오류가 발생하였습니다.");
                    log.error(temp.toString());
                }
                this.isOk = false;
            }
        }
        
        /******************************************
         * step 5. 로그 (console or File) 
         ******************************************/        
        if(isOk){
            temp = new StringBuffer();            
            // ResultCode and ResultMsg here are the server's values from step 4.
            temp.append(this.pid).append("RESULT :: [").append(resultData.get("ResultCode"));
            temp.append("] ").append(resultData.get("ResultMsg"));
            log.info(temp.toString());
            
            temp = new StringBuffer();            
            temp.append(this.pid).append("End CnsPay");
            log.info(temp.toString());
        }
    }
    
    /*
     * 전문응답후의 결과를 리턴한다.
     */
    public String getResultData(String key){
        // A missing key returns "" rather than null, so callers can compare without a null check.
        if(resultData.get(key) == null){
            return "";
        } else if ("Amt".equals(key)) {
            // For Amt, "null" or "" becomes "0"; any other value is parsed as an int, e.g.
            // "001000" returns "1000", and a non-numeric value throws NumberFormatException.
            if(resultData.get(key) == null || "null".equals(resultData.get(key)) || "".equals(resultData.get(key))){
                return "0";
            } else {
                return"" + Integer.parseInt(""+resultData.get(key));
            }
        } else {
            return (String)resultData.get(key);
        }       
    }
    
   
    /********************************************************************
     * actionType 및 paymethod로 전문타입 및 서버접속URL 결정.
     ******************************************************************/    
    private void setActionType(String type, String paymethod) throws Exception {
        // The URL is CNSPAY_URL plus a JSP path chosen by action type; for PY0, PayMethod picks
        // the path.
        if (type == null) throw new Exception("CNSPAY_10");
        
        StringBuffer builder = new StringBuffer();
        builder.append(this.niceProps.getProperty("CNSPAY_URL"));
        // The cancel URL is computed from the same property on every call.
        cancelUrl = this.niceProps.getProperty("CNSPAY_URL") + "/lite/cancelProcess.jsp";
        
        if ("CL0".equals(type)){            
        	//취소: 신용카드/가상계좌환불/계좌이체
            builder.append("/lite/cancelProcess.jsp");
            temp = new StringBuffer();            
            temp.append(this.pid).append("전문 type :: 취소 요청");
            log.info(temp.toString());
        } else if ("CI0".equals(type)){
        	//TID정보구하기 정보조회
            builder.append("/lite/tidInfoProcess.jsp");
            temp = new StringBuffer();            
            temp.append(this.pid).append("전문 type :: TID_INFO 조회");
            log.info(temp.toString());
        } else if ("PY0".equals(type)){
        	//승인 요청
            if ("CASHRCPT".equals(paymethod)){
            	//현금영수증발급 요청
                builder.append("/lite/cashReceiptProcess.jsp");
                temp = new StringBuffer();            
                temp.append(this.pid).append("전문 type :: 현금영수증 요청");
                log.info(temp.toString());
            } else if ("BILL".equals(paymethod)){
            	//빌링 요청
                builder.append("/lite/billingProcess.jsp");
                temp = new StringBuffer();            
                temp.append(this.pid).append("전문 type :: 빌링 요청");
                log.info(temp.toString());
            } else if ("BILLKEY".equals(paymethod)){
            	//빌키 발급 요청
                builder.append("/lite/billkeyProcess.jsp");
                temp = new StringBuffer();            
                temp.append(this.pid).append("전문 type :: 빌키 발급 요청");
                log.info(temp.toString());
            } else if ("ESCROW".equals(paymethod)){
            	//에스크로 요청
                builder.append("/lite/escrowProcess.jsp");
                temp = new StringBuffer();            
                temp.append(this.pid).append("전문 type :: 에스크로 요청");
                log.info(temp.toString());
            } else if ("MOBILE_AUTH".equals(paymethod)){
            	//모바일 인증요청
                builder.append("/lite/mobileAuth.jsp");
                temp = new StringBuffer();            
                temp.append(this.pid).append("전문 type :: 모바일 인증 요청");
                log.info(temp.toString());
            } else if ("MOBILE_BILL".equals(paymethod)){
            	//모바일 결제요청
                builder.append("/lite/mobileBill.jsp");
                temp = new StringBuffer();            
                temp.append(this.pid).append("전문 type :: 모바일 결제 요청");
                log.info(temp.toString());
            } else if ("MOBILE_BILLING".equals(paymethod)){
            	//모바일 빌링요청
            	builder.append("/lite/mobileBillingProcess.jsp");
            	temp = new StringBuffer();            
            	temp.append(this.pid).append("전문 type :: 모바일 빌링 요청");
            	log.info(temp.toString());
            }else if ("MOBILE_AUTH_REQ".equals(paymethod)){
            	//본인인증 요청
                builder.append("/lite/mobileConfirmRequest.jsp");
                temp = new StringBuffer();            
                temp.append(this.pid).append("전문 type :: 모바일 본인인증 요청");
                log.info(temp.toString());
            }else if ("MOBILE_AUTH_RES".equals(paymethod)){
            	//본인인증 결과
                builder.append("/lite/mobileConfirmResult.jsp");
                temp = new StringBuffer();            
                temp.append(this.pid).append("전문 type :: 모바일 본인인증 결과");
                log.info(temp.toString());
            }
            else {
            	//일반 승인요청
                builder.append("/lite/payProcess.jsp");
                temp = new StringBuffer();            
                temp.append(this.pid).append("전문 type :: 승인 요청");
                log.info(temp.toString());
            }
        }
        
        // A type other than CL0, CI0 or PY0 leaves the URL as the bare CNSPAY_URL with no path.
        this.serviceUrl = builder.toString();
    }
    
    /********************************************************************
     * requestData Map의 데이터로 요청전문 생성
     ******************************************************************/
    private String makeRequestText(HashMap requestData) throws Exception {
        temp = new StringBuffer();            
        temp.append(this.pid).append("송신 전문 상세 내역 ===============");
        log.info(temp.toString());
                
        StringBuffer data = new StringBuffer();
        // HashMap order is unspecified, so parameter order in the body varies. The output looks
        // like "MID=m1&Amt=1000&", with a trailing ampersand.
        Set tempSet = requestData.keySet();
        Object [] values = tempSet.toArray();
        
        String key;
        String value;
        
        //requestData의 모든 항목을 key=value& 형식으로 붙인다
        for (int i = 0; i < tempSet.size(); i++) {
            key = (String) values[i];
            value = (String) requestData.get(key);
            data.append(key).append("=");
            // The single-argument URLEncoder.encode uses the platform default charset, so
            // non-ASCII values depend on the JVM setting.
            data.append(URLEncoder.encode(value)).append("&");
            
            temp = new StringBuffer();            
            temp.append(this.pid).append(" - ").append(key);
            //암호화 키는 로그에 남기지 않는다
            temp.append(" : ").append("EncodeKey".equals(key) ? "****" : value);
            log.debug(temp.toString());
        }
        
        log.info(this.pid + "전문 생성 :: 정상");
        
        return data.toString();
    }
    
    /********************************************************************
     * 서버 접속 및 전문수신 처리
     ******************************************************************/
    private String connectToServer(String data) throws Exception {
        HttpURLConnection connection = null;
        PrintWriter pw = null;
        BufferedReader resultReader = null;
        URL url = null;
        String returnStr = null;
        try
        {
            url = new URL(this.serviceUrl);
            
            temp = new StringBuffer();            
            temp.append(this.pid).append("PG 서버 접속 :: ").append(this.serviceUrl);
            log.info(temp.toString());
            
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Both connect and read are capped at 5000 ms. A timeout throws, is rethrown by the
            // catch below, and triggers the net cancel in requestAction.
            connection.setConnectTimeout(5000); //서버 접속시 타임아웃시간 설정 (5초)
            connection.setReadTimeout(5000); //컨텐츠 요청시 타임아웃시간 설정 (5초)
            connection.setDoOutput(true);
            pw = new PrintWriter(connection.getOutputStream());
            
            pw.write(data);
            pw.flush();
            // getResponseCode sends the flushed body and waits for the status line.
            int responseCode = connection.getResponseCode();
            
            temp = new StringBuffer();            
            temp.append(this.pid).append("서버로부터 응답 : ").append(responseCode);
            log.info(temp.toString());
            // A non-200 status returns a marker string instead of throwing, so no net cancel
            // follows.
            if (responseCode != 200){
                return "FAIL_"+responseCode;
            } else {
                // The reply is decoded as EUC-KR. Each line gets "\n" appended; the final newline
                // is stripped by trim on return.
                resultReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "euc-kr"));
                StringBuffer buf = new StringBuffer();
                String readString = null;          

                while ((readString = resultReader.readLine()) != null)
                    buf.append(readString + "\n");

                returnStr = buf.toString();
            }            
        }catch(Exception e){            
            this.resultData.put("ResultCode", "JL30");
            this.resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.");
            this.isOk = false;
            
            temp = new StringBuffer();            
            temp.append(this.pid).append("RESULT :: [JL30] PGWEB서버 통신중 오류가 발생하였습니다.");
            log.error(temp.toString());
            throw e;
        }finally{
            if(connection != null)
            {
                // Disconnecting releases the HTTP connection whether the call returned or threw.
                connection.disconnect();
            }
            else if(pw != null)
            {
                pw.close();
            }
            else if( resultReader != null)
            {
                try {
                    resultReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // trim removes the trailing newline added while reading, and any surrounding whitespace.
        return returnStr.trim();
    }
    
    /********************************************************************
     * 응답전문 처리
     ******************************************************************/
    private void parseResult(String resultMessage) throws Exception {
        // connectToServer returns either a FAIL marker or trimmed text, so the null check guards
        // direct calls.
        if (resultMessage == null)
            throw new Exception("CNSPAY_41");
        
        temp = new StringBuffer();            
        temp.append(this.pid).append("수신전문 [").append(resultMessage).append("]");
        log.info(temp.toString());
        
        //응답 파라매터에서 특정문자(|)가 있을경우 이슈가 있음...응답전문이 짤림
        String [] parsedArr = resultMessage.split("\\|");
        String key;
        String value;
        
        temp = new StringBuffer();            
        temp.append(this.pid).append("수신 전문 상세 내역 ===============");
        log.info(temp.toString());
        for (int i=0; i<parsedArr.length; i++){
            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c". A segment with
            // no '=' makes indexOf return -1, and substring throws, which becomes JL40.
            key = parsedArr[i].substring(0, parsedArr[i].indexOf("="));
            value = parsedArr[i].substring(parsedArr[i].indexOf("=")+1);
            
            temp = new StringBuffer();            
            temp.append(this.pid).append(" - ").append(key);
            temp.append(" : ").append(value);
            log.debug(temp.toString());
            
            // A server key overwrites any locally set entry of the same name.
            this.resultData.put(key, value);
        }
    }
    
    /*
     * 가맹점아이디, 서비스코드, 거래일시로 TID 생성
     */
    private String generateTID(String mid, String svcCd) {
        // The wall-clock time gives the date part; nanoTime gives extra digits to separate TIDs
        // made in the same second.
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
        // Takes four digits starting nine from the end of nanoTime's decimal text, e.g.
        // "123456789012345" (length 15) gives substring(6, 10) = "7890". This needs at least nine
        // digits. The TID is MID + 2-digit service code + "01" + 12 date digits + these 4 digits.
        sb.append(nanoText.substring(len - 9, len - 9 + 4));

        return sb.toString();
    }


    /**
     * Maps PayMethod to a two-digit service code for the TID. CELLPHONE and MOBILE_BILLING share
     * "05", and any other value, including null, gives "00".
     */
    private String getSvcCd(String svcCd)
    {
        if ("CARD".equals(svcCd))
        {
            return "01";
        }
        else if ("BANK".equals(svcCd))
        {
            return "02";
        }
        else if ("VBANK".equals(svcCd))
        {
            return "03";
        }
        else if ("CELLPHONE".equals(svcCd))
        {
            return "05";
        }
        else if ("MOBILE_BILLING".equals(svcCd))
        {
            return "05";
        }
        else if("SMILEPAY".equals(svcCd))
        {
            return "20";
        }
        else
        {
            return "00";
        }
    }
    
    /**
     * True only for one or more ASCII digits, so "", "-100" and "1,000" all return false.
     */
    private boolean isNumeric(String str){
        return Pattern.matches("[0-9]+", str);
    }
}
