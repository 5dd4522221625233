/*
 * Hands out a log4j Logger per type that writes to a daily file, logdir/type_yyyyMMdd.log, dated
 * in the Seoul time zone through CnsPayUtils.getDateString. getLogger looks for an appender
 * registered under the type's own name and creates one if there is none. If the existing
 * appender's file does not end with today's date, it closes that appender and replaces it. The
 * level is reapplied on every call, and the logger and appender are kept in static fields that
 * every caller shares.
 */
package kr.co.wellevel.module.lite.util;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class CnsPayLogUtil {
	
	//Layout 설정
	private static final Layout layout = new PatternLayout("[%d{HH:mm:ss}]%5p %m%n");
	
	private static FileAppender appender;
	private static Logger logger;

	// singleton
	private static CnsPayLogUtil logutil = null;
	
	private CnsPayLogUtil(){}
	
	public static CnsPayLogUtil getInstance(){ 
        if(logutil == null){ 
        	logutil = new CnsPayLogUtil();
        }
        return logutil;
	}
	
	public synchronized Logger getLogger( String type, String logdir, String loglevel )	throws Exception{
		
		String filename="";
		
		logger   = Logger.getLogger(type);
		// The appender is named after type, so this lookup finds the appender an earlier call
		// attached to the same logger.
		appender = (FileAppender)logger.getAppender(type);
		
		if(appender==null){
			filename = logdir + "/" + type + "_" +CnsPayUtils.getDateString("yyyyMMdd") + ".log";
			appender =new FileAppender(layout,filename);
			appender.setName(type);
			logger.addAppender(appender);
			logger.setLevel(Level.toLevel(loglevel));
		}else{
			
			if(!appender.getFile().endsWith(CnsPayUtils.getDateString("yyyyMMdd")+".log")){
				//기존파일이 오늘일자로 끝나지 않은경우(파일 핸들러가 날짜가 변경되서 새로고침)
				filename = logdir + "/" + type + "_" +CnsPayUtils.getDateString("yyyyMMdd") + ".log";
				appender.close();
				logger.removeAppender(type);
				appender = new FileAppender(layout,filename);
				appender.setName(type);
				logger.addAppender(appender);
				logger.setLevel(Level.toLevel(loglevel));
			}
		}
		logger.setLevel(Level.toLevel(loglevel));
		
		return logger;
	}

}
