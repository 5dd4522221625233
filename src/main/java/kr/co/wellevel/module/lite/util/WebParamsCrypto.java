package kr.co.wellevel.module.lite.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class WebParamsCrypto {
	
	private String merchantKey; 
	private Cipher aesCipher;

	public WebParamsCrypto(String merchantKey){
		
		this.merchantKey = merchantKey;
		
		try {
			aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			byte privateKey[] = null;							
			privateKey = initialPrivateKey();
			SecretKeySpec keySpec = new SecretKeySpec(privateKey, "AES");
			aesCipher.init(Cipher.DECRYPT_MODE, keySpec);
		}catch (Exception e ) {
			e.printStackTrace();
		}

	}
	
	
	private byte[] initialPrivateKey() {
		byte[] raw;
		String needKey = merchantKey.substring(0, 32);
		int	  l;

		char[] charArray = needKey.toCharArray();
		l = charArray.length/2;
		raw	= new byte[l];

		for(int i = 0; i < l; i++){
			int	h = Character.digit(charArray[i*2],16);
			int	ll = Character.digit(charArray[i*2+1],16);
			if(h == -1)	h = charArray[i*2] % 16;
			if(ll == -1) ll = charArray[i*2+1] % 16;
			int	ch = (h << 4) | ll;
			if(ch > 127) ch	-= 256;
			raw[i] = (byte)ch;
		}
		return raw;
	}

	public String decrypt(String encryptedValue){

		String decryptedValue = null;		
		
		try {
			byte[] plainText = Base64.decodeBase64(encryptedValue.getBytes());
			byte[] privateKey = initialPrivateKey();
			SecretKeySpec keySpec = new SecretKeySpec(privateKey, "AES");
			aesCipher.init(Cipher.DECRYPT_MODE, keySpec);
			decryptedValue = new String(aesCipher.doFinal(plainText));
		} catch (Exception e) {
			e.printStackTrace();
			decryptedValue = "";
		}
		
		return decryptedValue;
	}
	public String encrypt(String plainText) throws Exception{
		
    
		byte[] privateKey = initialPrivateKey();
		SecretKeySpec keySpec = new SecretKeySpec(privateKey, "AES");
		aesCipher.init(Cipher.ENCRYPT_MODE,  keySpec);
		byte[] encrypted = aesCipher.doFinal(plainText.getBytes());
		return new String(Base64.encodeBase64(encrypted));
	}

}
