package net.evledex.stubs.web;

// Stand-in for the wire format of the app's web service (the server side of
// net.evledex.protocols.EvledexHttpProtocol): it opens requests and writes signed replies.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The request and reply format of the web service, as the unchanged client builds and checks it. */
public final class WebProtocol {

	/** Protocol statuses, sent as the HTTP status (200 + the client's numeric status). */
	public static final int SUCCESS = 200, FAILURE = 211, USER_PENDING_EMAIL_CONFIRMATION = 212,
			ASK_IF_WANTS_TO_ASSOCIATE_DEVICE = 213, MAX_NUM_OF_ASSOCIATED_DEVICES_REACHED = 214,
			MISSING_DEVICE_PUBLIC_KEY = 215, MISSING_DEVICE_ID = 216;

	private static final int DEVICE_SIGNATURE_LENGTH = 256; // SHA1withRSA of the 2048-bit device key

	private WebProtocol() {
	}

	/** One opened request: the verb, the typed parameters and what is known of the device. */
	public static final class Request {
		public final String verb;
		/** Parameter name to its typed value {@code type://value} (already URL-decoded). */
		public final Map<String, String> params = new LinkedHashMap<>();
		public String deviceId;
		/** The device's signature over the parameter text, when the request carries a device id. */
		byte[] signedText, signature;
		/** The device key that the request brought (devicePublicKey), or null. */
		public PublicKey sentDeviceKey;
		/** The device key that checked the signature (sent now or stored earlier), or null. */
		public PublicKey deviceKey;

		Request(String verb) {
			this.verb = verb;
		}

		public String str(String name) {
			String v = params.get(name);
			return v != null && v.startsWith("string://") ? v.substring(9) : null;
		}

		public int integer(String name, int fallback) {
			String v = params.get(name);
			try {
				return v != null && v.startsWith("int://") ? Integer.parseInt(v.substring(6)) : fallback;
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		public double dbl(String name, double fallback) {
			String v = params.get(name);
			return v != null && v.startsWith("double://") ? Double.parseDouble(v.substring(9)) : fallback;
		}

		public byte[] data(String name) {
			String v = params.get(name);
			return v != null && v.startsWith("base64://") ? Base64.getMimeDecoder().decode(v.substring(9)) : null;
		}

		public String timestamp() {
			return str("timestamp");
		}

		/** True when the request carries a device id and its signature checks with {@code key}. */
		boolean verifies(PublicKey key) {
			if (signature == null || key == null) return false;
			try {
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initVerify(key);
				s.update(signedText);
				return s.verify(signature);
			} catch (Exception e) {
				return false;
			}
		}
	}

	/** A reply: the protocol status and the payload fields in order. */
	public static final class Reply {
		public final int status;
		final Map<String, String> fields = new LinkedHashMap<>();

		public Reply(int status) {
			this.status = status;
		}

		public static Reply ok() {
			return new Reply(SUCCESS);
		}

		public static Reply failure(String message) {
			return new Reply(FAILURE).str("errmsg", message);
		}

		public Reply str(String name, String value) {
			fields.put(name, "string://" + enc(value));
			return this;
		}

		public Reply integer(String name, int value) {
			fields.put(name, "int://" + value);
			return this;
		}

		public Reply dbl(String name, double value) {
			fields.put(name, "double://" + value);
			return this;
		}

		public Reply data(String name, byte[] value) {
			fields.put(name, "base64://" + enc(Base64.getEncoder().encodeToString(value)));
			return this;
		}

		/** The plain payload text P, the request's timestamp first. */
		String payload(String timestamp) {
			StringBuilder sb = new StringBuilder();
			if (timestamp != null) sb.append("timestamp=string://").append(enc(timestamp));
			fields.forEach((k, v) -> sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(v));
			return sb.toString();
		}

		/** The HTTP body {@code p=<P>&s=<signature>}; a spoilt signature when {@code spoil} (tests). */
		String body(String timestamp, PrivateKey serverKey, boolean spoil) throws Exception {
			String p = payload(timestamp);
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(serverKey);
			s.update(p.getBytes(StandardCharsets.UTF_8));
			byte[] sig = s.sign();
			if (spoil) sig[sig.length / 2] ^= 0x10;
			return "p=" + enc(p) + "&s=" + enc(Base64.getEncoder().encodeToString(sig));
		}
	}

	/** Parses a form body ({@code a=b&c=d}, URL-encoded). */
	static Map<String, String> form(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.put(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
		}
		return m;
	}

	/**
	 * Opens {@code param} (server-key RSA block with the AES key, then IV + AES/CBC data) and
	 * {@code did} (server-key RSA blocks); the last 256 bytes of the opened data are the device's
	 * signature when a device id is present.
	 */
	static Request open(String verb, String param, String did, PrivateKey serverKey) throws Exception {
		Request r = new Request(verb);
		int k = (((RSAKey) serverKey).getModulus().bitLength() + 7) / 8;
		byte[] all = Base64.getMimeDecoder().decode(param);
		byte[] aesKey = rsaDecrypt(Arrays.copyOfRange(all, 0, k), serverKey);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(all, k, 16));
		byte[] inner = aes.doFinal(all, k + 16, all.length - k - 16);
		byte[] text = inner;
		if (did != null) {
			r.deviceId = new String(rsaDecrypt(Base64.getMimeDecoder().decode(did), serverKey), StandardCharsets.UTF_8);
			text = Arrays.copyOf(inner, inner.length - DEVICE_SIGNATURE_LENGTH);
			r.signature = Arrays.copyOfRange(inner, text.length, inner.length);
			r.signedText = text;
		}
		String query = new String(Base64.getMimeDecoder().decode(new String(text, StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
		r.params.putAll(form(query));
		byte[] cert = r.data("devicePublicKey");
		if (cert != null) {
			r.sentDeviceKey = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(cert)).getPublicKey();
		}
		return r;
	}

	/** RSA/ECB/PKCS1Padding, block by block of the key's size. */
	private static byte[] rsaDecrypt(byte[] data, PrivateKey key) throws Exception {
		int k = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		if (data.length == 0 || data.length % k != 0) throw new IllegalArgumentException("bad RSA data length " + data.length);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += k) {
			rsa.init(Cipher.DECRYPT_MODE, key);
			out.write(rsa.doFinal(data, i, k));
		}
		return out.toByteArray();
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
