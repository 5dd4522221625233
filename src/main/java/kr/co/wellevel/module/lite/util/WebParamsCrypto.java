/*
 * Encrypts and decrypts Base64 text with AES/ECB/PKCS5Padding under a key built from the first 32
 * characters of the merchant key. Each call rebuilds the key and re-initializes the one Cipher in
 * the mode it needs before running doFinal.
 */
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
			byte[] privateKey = initialPrivateKey();
			SecretKeySpec keySpec = new SecretKeySpec(privateKey, "AES");
			aesCipher.init(Cipher.DECRYPT_MODE, keySpec);
		}catch (Exception e ) {
			e.printStackTrace();
		}

	}
	
	
	private byte[] initialPrivateKey() {
		byte[] raw;
		// A merchantKey shorter than 32 characters makes substring throw. Each character pair
		// becomes one byte, giving a 16-byte AES-128 key: "4f" becomes 0x4F, and a non-hex
		// character falls back to its char code mod 16.
		String needKey = merchantKey.substring(0, 32);
		int	  keyLength;

		char[] charArray = needKey.toCharArray();
		keyLength = charArray.length/2;
		raw	= new byte[keyLength];

		for(int i = 0; i < keyLength; i++){
			int	high = Character.digit(charArray[i*2],16);
			int	low = Character.digit(charArray[i*2+1],16);
			if(high == -1)	high = charArray[i*2] % 16;
			if(low == -1) low = charArray[i*2+1] % 16;
			int	ch = (high << 4) | low;
			if(ch > 127) ch	-= 256;
			raw[i] = (byte)ch;
		}
		return raw;
	}

	public String decrypt(String encryptedValue){

		String decryptedValue = null;		
		
		try {
			byte[] encrypted = Base64.decodeBase64(encryptedValue.getBytes());
			byte[] privateKey = initialPrivateKey();
			SecretKeySpec keySpec = new SecretKeySpec(privateKey, "AES");
			aesCipher.init(Cipher.DECRYPT_MODE, keySpec);
			// A null input, bad Base64 or a padding failure from a wrong key all return "".
			// Decoded bytes become text in the platform default charset.
			decryptedValue = new String(aesCipher.doFinal(encrypted));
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
