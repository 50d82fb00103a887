package net.evledex.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;

/*****************************
 * RSA encryption/decryption *
 *****************************/

public class RSACryptography {
	/* The 8-byte magic number before the exported key data */
	private static final byte[] RSAKeyPairMagicBytes = new byte[] {20, 72, (byte)241, 68, (byte)146, (byte)160, (byte)190, 18};
	
	/* TAG - Used for logging */
	static final String RSA_TAG = "AsymmetricAlgorithmRSA";
	
	/* The key size */
	public enum RSACryptographyKeySize {
		RSACryptographyKeySizeUndefined(0),
		RSACryptographyKeySize2048	   (2048),
		RSACryptographyKeySize1024	   (1024),
		RSACryptographyKeySize512	   (512);
		
		private int type;
		
		private RSACryptographyKeySize(int type) {
			this.type = type;
		}
		
		public int toInt() {
			return type;
		}
		
		public void fromInt(int type) {
			this.type = type;
		}
		
		public static RSACryptographyKeySize fromNumericType(int value) {
			switch (value) {
			case 2048:
				return RSACryptographyKeySize2048;
			case 1024:
				return RSACryptographyKeySize1024;
			case 512:
				return RSACryptographyKeySize512;
			default:
				return RSACryptographyKeySizeUndefined;
			}
		}
	};
	
	/* RSA public key */
	public  RSAPublicKey	  publicKey;
	
	/* Private data */
	private RSAPrivateKey	  privateKey;
	
	/* Key size */
	public RSACryptographyKeySize keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
	
	/* RSA encryption/decryption block size */
	public int blockSize = 0;
	
	/* Maximum plaintext length for encryption.
	 Note:
	 blockSize = keySizeInBits / 8
	 maxPlainLen = blockSize - 12
	 */
	public int maxPlainLen = 0;
	
	/* Has this public key been submitted to the server */
	public Boolean hasBeenSubmittedToServer = false;
	
	/*********************
	 * Class Constructor *
	 *********************/
	
	public RSACryptography() {
		// Defaults
		publicKey = null;
		privateKey = null;
		keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
		hasBeenSubmittedToServer = false;
		blockSize = 0;
		maxPlainLen = 0;
	}
	
	public RSACryptography (RSACryptographyKeySize keySize) {
		// Defaults
		publicKey = null;
		privateKey = null;
		this.keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
		hasBeenSubmittedToServer = false;
		blockSize = 0;
		maxPlainLen = 0;
		
		// Store the key size
		this.keySize = keySize;
		
		// Generate the RSA keys
		KeyPair keyPair = generateKeyPair(keySize);
		if (keyPair == null) {
			this.keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
			return;
		}
		publicKey = (RSAPublicKey) keyPair.getPublic();
		privateKey = (RSAPrivateKey) keyPair.getPrivate();
		
		// Block size
		blockSize = keySize.toInt() / 8;
		maxPlainLen = blockSize - 12; // 11 + 1
	}
	
	/**********************
	 * Public Class Methods *
	 **********************/

	/* Generate RSA key pair - Does not store them */
	public static KeyPair generateKeyPair(RSACryptographyKeySize keySize) {
		
		int keyLength = keySize.toInt();

		KeyPair keyPair = null;
		
		try {
			KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
			rsaGen.initialize(keyLength);
			keyPair = rsaGen.genKeyPair();
		} catch (Exception e) {
			Log.e(RSA_TAG, "RSA key pair error");
		}
		
		return keyPair;
	}
	
	/* Export the RSA key pair to data */
	public byte[] exportToData() {
		
		byte[] data = null;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// Encode the keys
			byte[] privateKeyData = privateKey.getEncoded();
			byte[] publicKeyData  = publicKey.getEncoded();
			
			// Write data version = 1
			dos.writeShort(1);
			
			// Write has been submitted to server
			dos.writeByte(hasBeenSubmittedToServer ? 1 : 0);
			
			// Write block size
			dos.writeShort(blockSize);
			
			// Write private key size
			// Write public key size
			dos.writeShort(privateKeyData.length);
			dos.writeShort(publicKeyData.length);
			
			// Write magic bytes
			dos.write(RSAKeyPairMagicBytes);
			
			// Write RSA private key
			dos.write(privateKeyData);
			
			// Write RSA public key
			dos.write(publicKeyData);
			
			// Done
			dos.close();
			
			data = baos.toByteArray();
		} catch (Exception e) {
			
		}
		
		return data;
	}
	
	/* Generate a public key certificate from the public key
	 * using one of the predefined certificates.
	 */
	public byte[] generatePublicKeyCertificateBytes() {
		
		/* Assemble the DER-encoded public key certificate.
		 *
		 * A predefined certificate for the current key size is copied
		 * and its public key bytes are replaced by the trailing bytes
		 * of this RSACryptography's encoded public key.
		 */
		
		/* Note: the predefined certificates below are base64-encoded
		 *       DER data.
		 */
		String predefinedCertificateBase64_AA3x3 = null;
		
		int publicKeyCertificateLength = 0;
		int publicKeyLength = 0;
		int publicKeyOffsetInPublicKeyCertificate = 0;
		
		switch (keySize) {
		case RSACryptographyKeySize2048:
			publicKeyCertificateLength = 1227;
			publicKeyLength = 270;
			publicKeyOffsetInPublicKeyCertificate = 415;
			
			predefinedCertificateBase64_AA3x3 = "" +
			"MIIExzCCA6+gAwIBAgIJAOj9yGPMEJCHMA0GCSqGSIb3DQEBBQUAMIGdMQsw" +
			"CQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUwEwYDVQQHEwxUaGVz" +
			"c2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzARBgNVBAsTCk9wZXJh" +
			"dGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkqhkiG9w0BCQEWFW9w" +
			"ZXJhdGlvbnNAc2JvaW5nLm5ldDAeFw0xMzA5MTkxMDQwNDlaFw0xMzEwMTkx" +
			"MDQwNDlaMIGdMQswCQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUw" +
			"EwYDVQQHEwxUaGVzc2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzAR" +
			"BgNVBAsTCk9wZXJhdGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkq" +
			"hkiG9w0BCQEWFW9wZXJhdGlvbnNAc2JvaW5nLm5ldDCCASIwDQYJKoZIhvcN" +
			"AQEBBQADggEPADCCAQoCggEBAJ8Qy+jomK22rtS/QjRMQsKC03HLzKpo3bIh" +
			"6UYWkIwLsiY8VwPb/m1QfYLXRd6IMso1EDzXCj2tlWmbPBO8pZRip8x9BPlo" +
			"3KdGvgiSwlBgACqgC2Q046NdvDM/y1MYctUKIOtx2+mvwfSEno3COAnqwwqt" +
			"8vaZLV1kfQZe3X3NU2cgS9Pj3vCE19cr16dvl7i7lPvO1NGnfv5DiLUhbM3u" +
			"jRuhYVKXeGGTCtSEp75yGWFGYsh3HnLsCyF06CZUPhyKfpRLpLddf42nLvTu" +
			"/jp7oCg+nDK1DYuJ2kTdzkCOJk181+NjMwkUVc7gSatH2aknIOQq7tCcc8rA" +
			"9zjfi7ECAwEAAaOCAQYwggECMB0GA1UdDgQWBBSvNIdYPM87XI+xSo0jGm9w" +
			"XJn5EjCB0gYDVR0jBIHKMIHHgBSvNIdYPM87XI+xSo0jGm9wXJn5EqGBo6SB" +
			"oDCBnTELMAkGA1UEBhMCR1IxEjAQBgNVBAgTCU1hY2Vkb25pYTEVMBMGA1UE" +
			"BxMMVGhlc3NhbG9uaWtpMRMwEQYDVQQKEwpzYm9pbmcubmV0MRMwEQYDVQQL" +
			"EwpPcGVyYXRpb25zMRMwEQYDVQQDEwpzYm9pbmcubmV0MSQwIgYJKoZIhvcN" +
			"AQkBFhVvcGVyYXRpb25zQHNib2luZy5uZXSCCQDo/chjzBCQhzAMBgNVHRME" +
			"BTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQBQHEubPYP/C5spe3sIxpVb1vIq" +
			"hVtdqdt9TtOnzGB4A0/9CH+rZuyY5b0P7zT3tTUQBBb/cgkihEPii2ZT8wAm" +
			"bcmF9dRAQwhpuwebyMoXqlFq51DCxI/7mE57LWOPfxuGcrlwuWebRrTebOA2" +
			"7p9LyjQ1egFgZMaXcdsTHJv2Z6T7T7ztFPkYTZpKDvULwbyKqYFaVHTDgcRg" +
			"/KqR6QSzRBdlVrduuZB2UDrwhZgp8/t1kLG3YYDlZjbdq8E+VcQRn6hMbxSo" +
			"mZn4mRMOaRXWbPVdArEYEk0Hm6G9K/mA72uiW3F0AczQ6ElK32cI6BV0MUzO" +
			"cBuqX34aOg8/rhw8";
			break;
		case RSACryptographyKeySize1024:
			publicKeyCertificateLength = 966;
			publicKeyLength = 140;
			publicKeyOffsetInPublicKeyCertificate = 413;
			
			predefinedCertificateBase64_AA3x3 = "" +
			"MIIDwjCCAyugAwIBAgIJAMdZQ4K/UnbKMA0GCSqGSIb3DQEBBQUAMIGdMQsw" +
			"CQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUwEwYDVQQHEwxUaGVz" +
			"c2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzARBgNVBAsTCk9wZXJh" +
			"dGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkqhkiG9w0BCQEWFW9w" +
			"ZXJhdGlvbnNAc2JvaW5nLm5ldDAeFw0xMzA5MTkxMDQxMjFaFw0xMzEwMTkx" +
			"MDQxMjFaMIGdMQswCQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUw" +
			"EwYDVQQHEwxUaGVzc2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzAR" +
			"BgNVBAsTCk9wZXJhdGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkq" +
			"hkiG9w0BCQEWFW9wZXJhdGlvbnNAc2JvaW5nLm5ldDCBnzANBgkqhkiG9w0B" +
			"AQEFAAOBjQAwgYkCgYEAttLIw3RUdLHy51iiEpZO27Zgkxt6eoh7H31tZOcY" +
			"d114TPvg11SOthw079UIDVdrkPNCnkGKjQx1LPK2IMIOHQ+8ASgL+q1pgBYK" +
			"rtG4vikIR1Jz037f3DpImEQ6Rjw+GtgJM08HF3AfYAQh2I6cK6KtoboXJ5fS" +
			"kiQQVOht8fcCAwEAAaOCAQYwggECMB0GA1UdDgQWBBQecSpfrUFWeAX+1USC" +
			"at/5ttUysTCB0gYDVR0jBIHKMIHHgBQecSpfrUFWeAX+1USCat/5ttUysaGB" +
			"o6SBoDCBnTELMAkGA1UEBhMCR1IxEjAQBgNVBAgTCU1hY2Vkb25pYTEVMBMG" +
			"A1UEBxMMVGhlc3NhbG9uaWtpMRMwEQYDVQQKEwpzYm9pbmcubmV0MRMwEQYD" +
			"VQQLEwpPcGVyYXRpb25zMRMwEQYDVQQDEwpzYm9pbmcubmV0MSQwIgYJKoZI" +
			"hvcNAQkBFhVvcGVyYXRpb25zQHNib2luZy5uZXSCCQDHWUOCv1J2yjAMBgNV" +
			"HRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4GBACENOcrmcM9QITKZuyLxUcHq" +
			"bmm0cLE37MCb9zAqBvQqMnSXhKfEIyuiOL594BKfBMCD/8hXdlfixg2jKBdP" +
			"jWnWQqpPjmtP+3zHwMWoSN4/P0M/Tph8GeQ/Zpqc3AMQZlkrBNwqM0+rdIfg" +
			"qnHhq7V+EVqzPb3b7a+mUE9m2gMY";
			break;
		case RSACryptographyKeySize512:
			publicKeyCertificateLength = 833;
			publicKeyLength = 74;
			publicKeyOffsetInPublicKeyCertificate = 411;

			predefinedCertificateBase64_AA3x3 = "" +
			"MIIDPTCCAuegAwIBAgIJAKUr6/DmrCAmMA0GCSqGSIb3DQEBBQUAMIGdMQsw" +
			"CQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUwEwYDVQQHEwxUaGVz" +
			"c2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzARBgNVBAsTCk9wZXJh" +
			"dGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkqhkiG9w0BCQEWFW9w" +
			"ZXJhdGlvbnNAc2JvaW5nLm5ldDAeFw0xMzA5MTkxMDQyMDVaFw0xMzEwMTkx" +
			"MDQyMDVaMIGdMQswCQYDVQQGEwJHUjESMBAGA1UECBMJTWFjZWRvbmlhMRUw" +
			"EwYDVQQHEwxUaGVzc2Fsb25pa2kxEzARBgNVBAoTCnNib2luZy5uZXQxEzAR" +
			"BgNVBAsTCk9wZXJhdGlvbnMxEzARBgNVBAMTCnNib2luZy5uZXQxJDAiBgkq" +
			"hkiG9w0BCQEWFW9wZXJhdGlvbnNAc2JvaW5nLm5ldDBcMA0GCSqGSIb3DQEB" +
			"AQUAA0sAMEgCQQCimG7Hgi8gv+FzNunupsBTUIgLHr3n0A2GjxGUUuisdz3j" +
			"YD/y/LDQh+UeQMW1u3XSPCEw/0dMCIYnKMfN9PfhAgMBAAGjggEGMIIBAjAd" +
			"BgNVHQ4EFgQUczZgbJumZl1l2G4o1Tnknq8s6w8wgdIGA1UdIwSByjCBx4AU" +
			"czZgbJumZl1l2G4o1Tnknq8s6w+hgaOkgaAwgZ0xCzAJBgNVBAYTAkdSMRIw" +
			"EAYDVQQIEwlNYWNlZG9uaWExFTATBgNVBAcTDFRoZXNzYWxvbmlraTETMBEG" +
			"A1UEChMKc2JvaW5nLm5ldDETMBEGA1UECxMKT3BlcmF0aW9uczETMBEGA1UE" +
			"AxMKc2JvaW5nLm5ldDEkMCIGCSqGSIb3DQEJARYVb3BlcmF0aW9uc0BzYm9p" +
			"bmcubmV0ggkApSvr8OasICYwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQUF" +
			"AANBAH7fixa/JEilWrLlPqePSMALOqemdFnlKrBP41/NxIRWI1w169Vau2q4" +
			"wMaOUMWl3iuCj4AFx5GeI58TumKG8bY=";
			break;
		case RSACryptographyKeySizeUndefined:
			break;
		default:
			break;
		}
		
		if (predefinedCertificateBase64_AA3x3 == null)
			return null;
		
		/* Decode the predefined public key certificate */
		byte[] predefinedCertificateBytes_AA3x3 = Base64.decode(predefinedCertificateBase64_AA3x3, 0);
		
		if (predefinedCertificateBytes_AA3x3.length != publicKeyCertificateLength)
			return null;
		
		/* Find out the public key offset */
		byte[] publicKeyBytes = publicKey.getEncoded();
		int publicKeyOffset = publicKeyBytes.length - publicKeyLength;

		// Construct the full public key certificate
		byte[] publicKeyCertificateBytes = new byte[publicKeyCertificateLength];
		System.arraycopy(predefinedCertificateBytes_AA3x3, 0, publicKeyCertificateBytes,
						 0, publicKeyOffsetInPublicKeyCertificate);
		System.arraycopy(publicKeyBytes, publicKeyOffset, publicKeyCertificateBytes,
						 publicKeyOffsetInPublicKeyCertificate, publicKeyLength);
		System.arraycopy(predefinedCertificateBytes_AA3x3,(publicKeyOffsetInPublicKeyCertificate + publicKeyLength),
						 publicKeyCertificateBytes, (publicKeyOffsetInPublicKeyCertificate + publicKeyLength),
						 (predefinedCertificateBytes_AA3x3.length - (publicKeyOffsetInPublicKeyCertificate + publicKeyLength)));
		
		/* Return the public key certificate */
		return publicKeyCertificateBytes;
	}
	
	/* Load the RSA key pair from data */
	public void initWithData(byte[] data) {
		
		// Defaults
		publicKey = null;
		privateKey = null;
		hasBeenSubmittedToServer = false;
		blockSize = 0;
		keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			// Read data version
			int dataVersion = dis.readShort();
			
			if (dataVersion == 1) {
				
				// Read has been submitted to server
				hasBeenSubmittedToServer = (dis.readByte() != 0);
				
				// Read block size
				blockSize = dis.readShort();
				
				// Read private key and public key size
				int privateKeyInfoLen = dis.readShort();
				int publicKeyInfoLen = dis.readShort();
				
				// Sanity check
				if ((privateKeyInfoLen + publicKeyInfoLen + RSAKeyPairMagicBytes.length + 9) == data.length) {
					// Read RSA magic bytes
					byte[] magicBytes = new byte[RSAKeyPairMagicBytes.length];
					dis.read(magicBytes);
					
					// Verify the magic bytes
					if (Arrays.equals(magicBytes, RSAKeyPairMagicBytes)) {
						// Read RSA private key and public key
						byte[] privateKeyInfo = new byte[privateKeyInfoLen];
						byte[] publicKeyInfo  = new byte[publicKeyInfoLen];
						dis.read(privateKeyInfo);
						dis.read(publicKeyInfo);
						
						// Try to re-instantiate the keys
						PrivateKey tempPrivateKey = KeyFactory.getInstance("RSA")
							.generatePrivate(new PKCS8EncodedKeySpec(privateKeyInfo));
						PublicKey  tempPublicKey = KeyFactory.getInstance("RSA")
							.generatePublic(new X509EncodedKeySpec(publicKeyInfo));
						
						privateKey = (RSAPrivateKey) tempPrivateKey;
						publicKey  = (RSAPublicKey) tempPublicKey;
						
						// Update key data
						int keyLength = publicKey.getModulus().bitLength();
						blockSize	 	= keyLength / 8;
						maxPlainLen 	= blockSize - 11 - 1;
						keySize 	  	= RSACryptographyKeySize.fromNumericType(keyLength);
					}
				}
			}
						
			dis.close();
			
		} catch (Exception e) {
			privateKey = null;
			publicKey = null;
			hasBeenSubmittedToServer = false;
			blockSize = 0;
			keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
		}
	}

	/* Init with X.509 DER certificate (not private key) */
	public void initWithDERCertificate(InputStream inStream) {
		
		// Defaults
		privateKey = null;
		publicKey = null;
		hasBeenSubmittedToServer = false;
		blockSize = 0;
		keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
		
		try {
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			
			Iterator<? extends Certificate> i = cf.generateCertificates(inStream).iterator();
			if (i.hasNext()) {
				X509Certificate cert = (X509Certificate) i.next();
				publicKey = (RSAPublicKey) cert.getPublicKey(); // Take the first certificate's public key
				
				// Key length
				int keyLength = publicKey.getModulus().bitLength();
				blockSize 	  = keyLength / 8;
				maxPlainLen   = blockSize - 11 - 1;
				keySize 	  = RSACryptographyKeySize.fromNumericType(keyLength);
			}
			
		} catch (Exception e) {
			privateKey = null;
			publicKey = null;
			hasBeenSubmittedToServer = false;
			blockSize = 0;
			keySize = RSACryptographyKeySize.RSACryptographyKeySizeUndefined;
		}
	}
	
	/* Debug print the keys (the private key only by size) */
	public void DebugPrint() {
		
		if (privateKey != null) {
			Log.v(RSA_TAG, String.format("Private Key: %d bits", privateKey.getModulus().bitLength()));
		}
		if (publicKey != null) {
			Log.v(RSA_TAG, String.format("Public Key: %s", publicKey.toString()));
		}
	}
	
	/* Encrypt a block of data with the loaded public key */
	public byte[] encryptBlock(byte[] content) {
		
		byte[] encryptedContent = null;
		
		// Check the public key
		if (publicKey == null) {
			Log.e(RSA_TAG, String.format("encryptBlock(): publicKey is null"));
			return null;
		}
		
		// Check the raw content
		if (content == null) {
			Log.e(RSA_TAG, String.format("encryptBlock(): block is null"));
			return null;
		}
		if (content.length > maxPlainLen) {
			Log.e(RSA_TAG, String.format("encryptBlock(): content(%d) is too long, must <= %d",
					content.length, maxPlainLen));
			return null;
		}
		
		try {
			Cipher rsa_encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa_encrypt.init(Cipher.ENCRYPT_MODE, publicKey);
			encryptedContent = rsa_encrypt.doFinal(content);
		} catch (Exception e) {
			Log.e(RSA_TAG, "RSA encryption error");
		}
		
		return encryptedContent;
	}
	
	/* Encrypt data with the loaded public key */
	public byte[] encrypt(byte[] content) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Split the content into multiple blocks
		int parts = (int) Math.ceil((double)content.length / (double)maxPlainLen);
		
		byte[] block = new byte[maxPlainLen];
		int remainingLength = 0;
		int consumedLength = 0;
		
		for (int i = 0; i < parts; i++) {
			
			// Read the data
			remainingLength = maxPlainLen;
			
			// Is it the last block?
			if ((consumedLength + maxPlainLen) > content.length)
				remainingLength = content.length - consumedLength;
			
			// "Re-allocate" when the block size changes
			if (block.length != remainingLength)
				block = new byte[remainingLength];
			
			// Copy the plaintext bytes
			System.arraycopy(content, consumedLength, block, 0, remainingLength);
			
			// Encrypt the block
			byte[] encryptedBlock = encryptBlock(block);
			if (encryptedBlock == null)
				return null;
			
			// Write the ciphertext bytes
			try {
				baos.write(encryptedBlock);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			consumedLength += remainingLength;
		}
		
		return baos.toByteArray();
	}
	
	/* Encrypt a string with the loaded public key */
	public byte[] encrypt(String content) {
		
		byte[] contentInBytes = null;
		
		// Try to encode the string into UTF-8 bytes
		try {
			contentInBytes = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		return encrypt(contentInBytes);
	}
	
	/* Decrypt a block of data with the loaded private key */
	public byte[] decryptBlock(byte[] encryptedContent) {
		
		byte[] decryptedContent = null;
		
		// Check the private key
		if (privateKey == null) {
			Log.e(RSA_TAG, String.format("decryptBlock(): privateKey is null"));
			return null;
		}
		
		// Check the encrypted data
		if (encryptedContent == null) {
			Log.e(RSA_TAG, String.format("decryptBlock(): encryptedBytes is null"));
			return null;
		}
		if (encryptedContent.length != blockSize) {
			Log.e(RSA_TAG, String.format("decryptBlock(): encryptedBytes(%d) is wrong size, must < %d",
					encryptedContent.length, blockSize));
			return null;
		}
		
		try {
			Cipher rsa_decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa_decrypt.init(Cipher.DECRYPT_MODE, privateKey);
			decryptedContent = rsa_decrypt.doFinal(encryptedContent);
		} catch (Exception e) {
			Log.e(RSA_TAG, "RSA decryption error");
		}
		
		return decryptedContent;
	}
	
	/* Decrypt data with the loaded private key */
	public byte[] decrypt(byte[] content) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Split the content into multiple blocks
		double parts = Math.ceil((double)content.length / (double)blockSize);
		if (parts != ((double)content.length / (double)blockSize)) {
			Log.e(RSA_TAG, String.format("decrypt(): invalid data size (%d). Should be multiple of %d.",
					content.length, blockSize));
			return null;
		}
		
		byte[] block = new byte[blockSize];
		int remainingLength = 0;
		int consumedLength = 0;

		for (int i = 0; i < parts; i++) {
			
			// Read the data
			remainingLength = blockSize;
			
			// Is it the last block?
			if ((consumedLength + blockSize) > content.length)
				remainingLength = content.length - consumedLength;
			
			// "Re-allocate" when the block size changes
			if (block.length != remainingLength)
				block = new byte[remainingLength];
			
			// Copy the ciphertext bytes
			System.arraycopy(content, consumedLength, block, 0, remainingLength);
			
			// Decrypt the block
			byte[] decryptedBlock = decryptBlock(block);
			if (decryptedBlock == null)
				return null;
			
			// Write the plaintext bytes
			try {
				baos.write(decryptedBlock);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			consumedLength += remainingLength;
		}
		
		return baos.toByteArray();
	}
	
	/* Decrypt to a string with the loaded private key */
	public String decryptToString(byte[] encryptedContent) {
		
		byte[] decryptedContent = decrypt(encryptedContent);
		String decryptedContentString = null;
		
		if (decryptedContent == null)
			return null;
		
		// Try to decode the bytes into a string
		try {
			decryptedContentString = new String(decryptedContent, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		return decryptedContentString;
	}
	
	/* Sign data with the loaded private key */
	public byte[] sign(byte[] data) {
		
		byte[] signature = null;
		
		// Check the private key
		if (privateKey == null) {
			Log.e(RSA_TAG, String.format("sign(): privateKey is null"));
			return null;
		}
		
		// Check the data
		if (data == null) {
			Log.e(RSA_TAG, String.format("sign(): data is null"));
			return null;
		}
		
		try {
			Signature instance = Signature.getInstance("SHA1withRSA");
			instance.initSign(privateKey);
			instance.update(data);
			signature = instance.sign();
		} catch (Exception e) {
		}
		
		return signature;
	}
	
	/* Sign a string with the loaded private key */
	public byte[] sign(String s) {
		
		byte[] sInBytes = null;
		
		// Try to encode the string into UTF-8 bytes
		try {
			sInBytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		return sign(sInBytes);
	}
	
	/* Verify data against a signature using the public key */
	public Boolean verify(byte[] data, byte[] signature) {
		
		Boolean verified = false;
		
		// Check the public key
		if (publicKey == null) {
			Log.e(RSA_TAG, String.format("verify(): publicKey is null"));
			return null;
		}
		
		// Check the data
		if (data == null) {
			Log.e(RSA_TAG, String.format("verify(): data is null"));
			return null;
		}
		
		// Check the signature
		if (signature == null) {
			Log.e(RSA_TAG, String.format("verify(): signature is null"));
			return null;
		}
		
		try {
			Signature instance = Signature.getInstance("SHA1withRSA");
			instance.initVerify(publicKey);
			instance.update(data);
			
			verified = instance.verify(signature);
		} catch (Exception e) {
			verified = false;
		}
		
		return verified;
	}
	
	/* Verify a string against a signature using the public key */
	public Boolean verify(String s, byte[] signature) {

		byte[] sInBytes = null;

		// Try to encode the string into UTF-8 bytes
		try {
			sInBytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		return verify(sInBytes, signature);
	}
}
