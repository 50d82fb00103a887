/*
 * Tests the RSA and AES helpers end to end. An RSA key must sign and verify, its exported data
 * must restore a key that decrypts what the original encrypted, and its certificate must yield the
 * same public key. For AES, two encryptions of one text must differ and decrypt back, and a key
 * with one bit flipped must not give back the plain text.
 */
package net.evledex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptographyTest {

	@Test
	public void rsaSignsVerifiesEncryptsAndSurvivesExport() {
		RSACryptography device = new RSACryptography(RSACryptography.RSACryptographyKeySize.RSACryptographyKeySize2048);
		byte[] data = "timestamp=string%3A%2F%2F20240101".getBytes(StandardCharsets.US_ASCII);
		byte[] signature = device.sign(data);
		// A 2048-bit key gives signatures of 2048 / 8 = 256 bytes.
		assertEquals(256, signature.length);
		assertTrue(device.verify(data, signature));
		// Flipping the lowest bit of the first byte must make the same signature fail.
		data[0] ^= 1;
		assertFalse(device.verify(data, signature));

		// A message longer than one RSA block goes through in several blocks.
		byte[] message = AESCryptography.randomDataOfLength(600);
		RSACryptography restored = new RSACryptography();
		restored.initWithData(device.exportToData());
		// The decrypting side is the restored key, so this round trip passes only if the exported
		// data carries the private key.
		assertArrayEquals(message, restored.decrypt(device.encrypt(message)));

		// The certificate made for the server carries the device's public key.
		RSACryptography fromCertificate = new RSACryptography();
		fromCertificate.initWithDERCertificate(new java.io.ByteArrayInputStream(device.generatePublicKeyCertificateBytes()));
		assertEquals(device.publicKey, fromCertificate.publicKey);
	}

	@Test
	public void aesRoundTripsWithARandomIvAndRejectsAWrongKey() throws Exception {
		byte[] key = AESCryptography.randomDataOfLength(16);
		byte[] plain = "payload=string://hello".getBytes(StandardCharsets.UTF_8);
		byte[] first = AESCryptography.encryptedDataForData(plain, key);
		byte[] second = AESCryptography.encryptedDataForData(plain, key);
		// Equal outputs for the same text and key would mean the IV was not fresh for each call.
		assertFalse(java.util.Arrays.equals(first, second));
		assertArrayEquals(plain, AESCryptography.decryptedDataForData(first, key));

		byte[] wrongKey = key.clone();
		wrongKey[3] ^= 0x40;
		// A wrong key may either throw or return other bytes, and both pass; only getting the
		// plain text back reaches fail.
		try {
			byte[] garbage = AESCryptography.decryptedDataForData(first, wrongKey);
			assertNotNull(garbage);
			assertFalse(java.util.Arrays.equals(plain, garbage));
		} catch (Exception expected) {
			return;
		}
		fail("a wrong key must not give the plain text back");
	}
}
