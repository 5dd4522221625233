package kr.co.wellevel.module.lite.util;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * CnsPayHome 디렉터리의 CnsPay.properties 설정파일
 */
public class CnsPayProperties {

	private Properties props = new Properties();

	/**
	 * 설정파일을 읽는다. 읽을 수 없으면 예외를 던진다.
	 * @param path CnsPayHome 디렉터리
	 */
	public CnsPayProperties(String path) throws Exception {
		// The file name is fixed. A missing or unreadable file throws here, so no half-built
		// instance is returned.
		FileInputStream in = new FileInputStream(path + "/CnsPay.properties");
		try{
			props.load(in);
		}finally{
			in.close();
		}
	}

	/**
	 * 설정값 조회
	 * @param key
	 * @return 설정값, 없으면 null
	 */
	public String getProperty(String key){
		return props.getProperty(key);
	}
}
