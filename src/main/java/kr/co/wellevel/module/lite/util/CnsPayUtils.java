/*
 * Static helpers for the payment module: Seoul-zone date strings, display formatting of compact
 * date digits, a wrapping four-digit counter, result-map lookups, and masking of sensitive fields.
 * The masking path runs from masking(message, pairDelimiter, keyValueDelimiter) to requestMask,
 * which chooses a width and side from the field name, and then to masking(str, num, ...), which
 * writes the '*' characters.
 */
package kr.co.wellevel.module.lite.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 *  Util성 클래스
 */
public final class CnsPayUtils {
	private CnsPayUtils(){}
	
	
	/**
	 * 원하는 날짜형식을 지원 ex) getDateString("yyyy-MM-dd HH:mm:ss"), getDateString("yyyyMMddHHmmss")
	 * @param sFormat : 날짜 포맷 형식
	 * @return 현재 시점의 날짜를 sFormat에 맞추어서 String형으로 리턴해준다.
	 */
	public static String	getDateString( String sFormat){
		
		// An illegal sFormat or any other failure returns an empty string instead of throwing.
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(sFormat);
			Calendar cToday = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
			sdf.setTimeZone(cToday.getTimeZone());
			return sdf.format(cToday.getTime());
			
		}catch(Exception e){
			return "";
		}
	}
		// 결제시스템에서 사용하는 버전 정보
    private static String version ="Lite-Ver.0.1.2.3";
	/**
	 * @return 현재 결제시스템의 버전정보를 표시한다.
	 */
	public static String getCnsPayVersion(){
		return version;
	}
	
	/**
	 * 12자리 또는 8자리 날짜데이터를 형식에 맞추어서 리턴(ex 111201142000 -> 2011년 12월 1일  14:20:00)
	 * 그 외 길이는 그대로 리턴
	 */
	public static String makeDateString(String sDate){
				
		if(sDate==null) return "";
		
		StringBuffer sb = new StringBuffer();
		// Month and day go through changeNumToStr, so "03" becomes "3", while the hour, minute and
		// second keep their zeros.
		if(sDate.length()==12){
			sb.append("20").append(sDate.substring(0,2)).append("년 ");
			sb.append(changeNumToStr(sDate.substring(2,4))).append("월 ");
			sb.append(changeNumToStr(sDate.substring(4,6))).append("일  ");
			sb.append(sDate.substring(6,8)).append(":");
			sb.append(sDate.substring(8,10)).append(":");
			sb.append(sDate.substring(10,12));
		}else if(sDate.length()==8){
			sb.append(sDate.substring(0,4)).append("년 ");
			sb.append(changeNumToStr(sDate.substring(4,6))).append("월 ");
			sb.append(changeNumToStr(sDate.substring(6,8))).append("일");
		}else{
			return sDate;
		}
		
		return sb.toString();
	}
	
	private static int processId =0;
	/**
	 * 결제건당 PID를 생성하여 4자리로 리턴해준다.
	 * @return 4자리 결제건당 PID정보
	 */
	public static synchronized String getPID(){
		 
		// This shared counter is guarded by the class lock of this synchronized method. It climbs
		// from 1 to 9999, and the call after 9999 returns "0000".
		if(processId<9999){
			processId++;
		}else{
			processId=0;
		}
		
		StringBuffer sb = new StringBuffer();
		// Zero-pads to four digits: 42 has length 2, so two zeros are added and the result is
		// "0042".
		for(int i=0; i< 4 - (processId+"").length() ;i++){
			sb.append("0");
		}
		
		sb.append(processId);
		
		return sb.toString();
	}
	
	/**
	 * null -> "" 으로 변환, 그 외 값들은 그대로 리턴
	 */
	public static String nullChk(String param){
		
		if(param == null){
			return "";
		}else{
			return param;
		}
		
	}
	
	/**
	 * String 형 변수를 숫자로 변경한다. 변경 예외 발생 시 String 변수를 그대로 리턴
	 */
	private static String changeNumToStr(String arg){
		
		if(arg==null) return "";
		
		String numStr = "";
		try{
			numStr = Integer.parseInt(arg)+"";
		}catch(Exception e){
			return arg;
		}
		return numStr;
	}
	
	/**
	 * 숫자 앞에 0을 채워 4자리 문자열로 변경한다.
	 * @param count 1 ~ 9999 값을 입력하면 최대 4자리 값으로 리턴해준다.
	 */
	public static String getNumString(int count){
		String returnVal = "";
		if(count>999){
			returnVal = count+"";
		}else if(count>99){
			returnVal = "0" + count;
		}else if(count >9){
			returnVal = "00" + count;
		}else{
			returnVal = "000" + count;
		}
		return returnVal;
	}

	/**
	 * A missing key gives "". For "Amt", the text "null" or an empty value gives "0", and other
	 * values go through parseInt, so "000150" becomes "150" and non-numeric text throws
	 * NumberFormatException.
	 */
	public static String getResData(String key, HashMap resultData){
		if(resultData.get(key)==null) return "";
			
		if("Amt".equals(key)){
			if(resultData.get(key)==null||"null".equals(resultData.get(key))||"".equals(resultData.get(key))){
				return "0";
			}else{
				return Integer.parseInt(resultData.get(key)+"")+"";
			}
			
		}else{
			return (String)resultData.get(key);
		}
	}

	public static String masking(String message, String pairDelimiter, String keyValueDelimiter){
		
		StringBuffer sb = new StringBuffer();
		// Both delimiters are regular expressions for split. Pairs are rejoined with ", " whatever
		// pairDelimiter was, and a pair with no value gets "". For example,
		// "CardNo=1234567890123456&BuyerName=ABC" with "&" and "=" gives "CardNo=123456**********,
		// BuyerName=A**".
		String[] pairs = message.split(pairDelimiter);
		String key = null;
		String res = null ;		
		
		for(int i=0; i< pairs.length ;i++){
			String[] keyValue = pairs[i].split(keyValueDelimiter);
			key = keyValue[0].trim();
			
			String str = "";
			if(keyValue.length>1){
				str = keyValue[1];
			}
			
			res = requestMask(key, str);
			
			if(i!=pairs.length-1){
				sb.append(key + keyValueDelimiter + res).append(", ");
			}else{
				sb.append(key + keyValueDelimiter + res);
			}
			
		}
		
		return sb.toString();
	}

	public static String requestMask(String name, String value){
		
		// Card fields and addresses keep their first 6 characters, the buyer name keeps 1, and
		// phone fields keep 5. Email stars its first 6 characters, the IP, password, ID and key
		// fields are starred completely, and unlisted names pass through unchanged.
		if(value==null||value.length()==0) return "";
		StringBuffer sb = new StringBuffer();
		
		if(name.equals("X_CARDNO")||name.equals("realPan")||name.equals("cardNo")||name.equals("CardBin")||name.equals("CardNo")){
			sb.append(masking(value,6,true,false));
		}else if(name.equals("BuyerName")||name.equals("buyerName")){
			sb.append(masking(value,1,true,false));
		}else if(name.equals("BuyerEmail")){
			sb.append(masking(value,6,false,true));
		}else if(name.equals("BuyerTel")||name.equals("DstAddr")){
			sb.append(masking(value,5,false,false));
		}else if(name.equals("BuyerAddr")){
			sb.append(masking(value,6,true,false));
		}else if(name.equals("UserIP")||name.equals("MallIP")||name.equals("CancelPwd")||name.equals("mallUserID")||name.equals("MallUserID")||name.equals("CancelIP")||name.equals("EncodeKey")){
			sb.append(masking(value,value.length(),true,true));
		}else{
			sb.append(value);
		}
		
		return sb.toString();
		
	}	
	
	/**
	 * With beginMasking false, the first num characters are kept and the rest starred, and
	 * isLeftOrder is ignored. With beginMasking true, left order stars the last num characters,
	 * otherwise the first num. A string shorter than num, or num below 1, is returned unchanged;
	 * for example, ("12345", 3, true, true) gives "12***".
	 */
	public static String masking(String str, int num, boolean isLeftOrder, boolean beginMasking){
		
		String res = "";
		String unmasked = "";
		
		if(str==null) return str;
		
		if(num <1) return str;
		
		if(str.length()>= num){
			if(beginMasking){
				if(isLeftOrder){
					res = str.substring(0,str.length()-num);
					
					for(int j=0;j < num ;j++){
						res += "*";
					}
					
				}else{
					unmasked = str.substring(num,str.length());
					for(int j=0;j < num ;j++){
						res += "*";
					}
					res+=unmasked;			
				}
			}else{
				unmasked = str.substring(0,num);
				
				for(int j=num;j < str.length() ;j++){
					res += "*";
				}
				res=unmasked+res;
			}
		}else{
			return str;
		}
		
		return res;
	}
	
	public static void main(String[] args){
	}
	

}
