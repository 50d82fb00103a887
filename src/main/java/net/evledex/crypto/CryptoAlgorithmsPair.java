package net.evledex.crypto;

/**
 * The two RSA keys of the web protocol: the server's public key, which encrypts requests and
 * verifies replies, and the device's key pair, which signs requests and decrypts replies.
 */
public class CryptoAlgorithmsPair {
	public RSACryptography encryptionAlgorithm;
	public RSACryptography signingAlgorithm;

	public CryptoAlgorithmsPair() {
	}
}
