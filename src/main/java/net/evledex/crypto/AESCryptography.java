package net.evledex.crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the web protocol: the output is a 16-byte random IV followed by the
 * AES/CBC/PKCS5Padding ciphertext.
 */
public class AESCryptography {
	private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	public static byte[] randomDataOfLength(int length) {
		byte[] data = new byte[length];
		random.nextBytes(data);
		return data;
	}

	public static byte[] encryptedDataForData(byte[] data, byte[] key) throws Exception {
		byte[] iv = randomDataOfLength(IV_LENGTH);
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	public static byte[] decryptedDataForData(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}
}
