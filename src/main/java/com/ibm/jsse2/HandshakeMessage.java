/*
 * Builds, parses, signs, verifies and prints the messages of a TLS/SSL handshake as nested
 * subclasses of one abstract base. Most messages have two kinds of constructor: one from local
 * values for sending, and one that reads the body from a ConnectionContext for receiving. writeTo
 * frames a message as a one-byte type, a three-byte length taken from getLength, and the body from
 * writeBody, so getLength must match exactly the bytes writeBody emits. Finished and
 * CertificateVerify draw on the running MD5 and SHA digests from CipherState. They use PRF or a
 * SHA digest when the version ranks at or above TLS12, and an SSL3-style two-pad hash below it.
 * The key-exchange messages feed the same byte sequence to a SignatureEngine when signing and when
 * verifying.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * Base of the handshake messages: each subclass supplies its type code, body length, body bytes
 * and a debug print, and writeTo adds the shared header.
 */
abstract class HandshakeMessage implements CipherSuiteConstants {

	static final byte TYPE_HELLO_REQUEST	 =  0;
	static final byte TYPE_CLIENT_HELLO 	 =  1;
	static final byte TYPE_SERVER_HELLO 	 =  2;
	static final byte TYPE_CERTIFICATE		 = 11;
	static final byte TYPE_SERVER_KEY_EXCHANGE	 = 12;
	static final byte TYPE_CERTIFICATE_REQUEST	 = 13;
	static final byte TYPE_SERVER_HELLO_DONE 	 = 14;
	static final byte TYPE_CERTIFICATE_VERIFY	 = 15;
	static final byte TYPE_CLIENT_KEY_EXCHANGE   = 16;

	static final byte TYPE_FINISHED 		 = 20;

	/**
	 * Shared by the print methods, which print only a summary line unless this is non-null and
	 * Debug.isOn is true for their flag.
	 */
	static final Debug debug = Debug.getInstance(decodeString(""));

	abstract int getType();
	/**
	 * Strips the leading sign byte that BigInteger.toByteArray adds when the top bit of the
	 * magnitude is set, so the value goes on the wire as an unsigned big-endian vector. For
	 * example, 255 gives {0x00, 0xFF}, which becomes {0xFF}. Zero gives {0x00}, which has length 1
	 * and is kept.
	 */
	static byte[] toUnsignedBytes(BigInteger i) {
		byte[] b = i.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			byte[] bb = new byte[b.length - 1];
			System.arraycopy(b, 1, bb, 0, b.length - 1);
			b = bb;
		}
		return b;
	}

	abstract int getLength();

	/**
	 * Writes the 4-byte handshake header and then the body; getLength is called twice, so it must
	 * return the same value both times.
	 */
	public final void writeTo(HandshakeOutputBuffer out) throws IOException {
		int len = getLength();
		// The size check runs before any byte is written, so an oversized message leaves the
		// output buffer untouched.
		if (len > 16777216) {
			throw new SSLException(decodeString("") + getType() + decodeString("") + len);
		}
		out.writeUint8(getType());
		out.writeUint24(getLength());
		writeBody(out);
	}

	abstract void writeBody(HandshakeOutputBuffer out) throws IOException;
	abstract void print(PrintStream out) throws IOException;

	/**
	 * Applying the same XOR twice restores the input, so the function is its own inverse; each
	 * nested class has its own copy with a different five-value key.
	 */
	private static String decodeString(String value) {
		char[] chars = value.toCharArray();
		int x = 0;
		// XOR each character with a key that repeats every five positions
		while (x < chars.length) {
			chars[x] ^= (char)(x % 5 == 0?15:x % 5 == 1?43:x % 5 == 2?12:x % 5 == 3?58:14);
			x++;
		}
		return new String(chars);
	}

	/**
	 * Carries the verify data that proves both sides saw the same handshake; the sender constant
	 * selects which side's label and sender bytes enter the computation.
	 */
	static final class Finished extends HandshakeMessage {
		private byte[] verifyData;

		static final int SENDER_CLIENT = 1;
		static final int SENDER_SERVER = 2;

		int getType() {
			return TYPE_FINISHED;
		}

		Finished(ProtocolVersion protocolVersion,
				CipherState handshakeHashes,
				int sender,
				byte[] masterSecret)
		{
			verifyData = computeVerifyData(
				protocolVersion, handshakeHashes, sender, masterSecret);
		}

		/**
		 * Reads a fixed-length body whose size depends only on the negotiated version, since the
		 * message has no inner length field.
		 */
		Finished(ProtocolVersion protocolVersion,
				ConnectionContext context)
			throws IOException
		{
			// 12 bytes is the PRF output used from TLS12 upward; 36 bytes below it is a 16-byte
			// MD5 digest followed by a 20-byte SHA digest, matching computeVerifyData.
			verifyData = new byte[protocolVersion.rank >= ProtocolVersion.TLS12.rank ? 12 : 36];
			context.read(verifyData);
		}

		/**
		 * Recomputes the expected verify data from the local handshake digests and compares it
		 * with the bytes received. Calling it finalises and resets those digest objects.
		 */
		boolean verify(ProtocolVersion protocolVersion,
				CipherState handshakeHashes,
				int sender,
				byte[] master)
		{
			byte[] computed = computeVerifyData(protocolVersion,
				handshakeHashes, sender, master);
			return Arrays.equals(computed, verifyData);
		}

		byte[] getVerifyData() {
			return verifyData;
		}

		private static final byte[] SSL3_CLIENT_SENDER = {};
		private static final byte[] SSL3_SERVER_SENDER = {};

		/**
		 * Chooses the label and the SSL3 sender bytes from sender, then derives the verify data
		 * from the current state of the two handshake digests.
		 */
		private static byte[] computeVerifyData(ProtocolVersion protocolVersion,
				CipherState handshakeHashes,
				int sender,
				byte[] masterSecret)
		{
			byte[] ssl3Sender;
			byte[] label;
			if (sender == SENDER_CLIENT) {
				ssl3Sender = SSL3_CLIENT_SENDER;
				label = PRF.CLIENT_FINISHED;
			} else if (sender == SENDER_SERVER) {
				ssl3Sender = SSL3_SERVER_SENDER;
				label = PRF.SERVER_FINISHED;
			} else {
				// Only SENDER_CLIENT (1) and SENDER_SERVER (2) are accepted; any other value is a
				// programming error, not a peer error, hence the unchecked exception.
				throw new RuntimeException(decodeString("")+sender);
			}

			MessageDigest md5 = handshakeHashes.getMd5();
			MessageDigest sha = handshakeHashes.getSha();
			// From TLS12 rank upward, both digests are finalised and passed with the master secret
			// and label into PRF, which fills the 12-byte output.
			if (protocolVersion.rank >= ProtocolVersion.TLS12.rank) {
				byte[] digest = new byte[12];
				PRF.compute(
					md5, sha,
					masterSecret, label,
					md5.digest(), sha.digest(),
					digest);
				return digest;
			} else {
				// Below TLS12, each running digest first absorbs the sender bytes, then the master
				// secret, its inner pad and the inner hash, ready for the final digest calls.
				updateSSL3Hash(md5, ssl3Sender, Pads.MD5_PAD1, Pads.MD5_PAD2, masterSecret);
				updateSSL3Hash(sha, ssl3Sender, Pads.SHA_PAD1, Pads.SHA_PAD2, masterSecret);
				byte[] digest = new byte[36];
				try {
					// The MD5 result fills bytes 0 to 15 and the SHA result fills bytes 16 to 35,
					// so the offsets must follow the digest sizes.
					md5.digest(digest, 0, 16);
					sha.digest(digest, 16, 20);
				} catch (DigestException e) {
					throw new RuntimeException(decodeString(""), e);
				}
				return digest;
			}
		}

		/**
		 * The sender bytes must enter the running hash before the master secret and pads, because
		 * computeSSL3Hash calls digest() partway through.
		 */
		private static void updateSSL3Hash(MessageDigest md,
				byte[] ssl3Sender,
				byte[] pad1, byte[] pad2, byte[] masterSecret)
		{
			md.update(ssl3Sender);
			CertificateVerify.computeSSL3Hash(md, pad1, pad2, masterSecret);
		}

		int getLength() {
			return verifyData.length;
		}

		void writeBody(HandshakeOutputBuffer out) throws IOException {
			out.write(verifyData);
		}

		void print(PrintStream out) throws IOException {
			out.println(decodeString(""));
			if (debug != null && Debug.isOn(decodeString(""))) {
				Debug.printHex(out, decodeString(""), verifyData);
				out.println(decodeString(""));
			}
		}

		private static String decodeString(String value) {
			char[] chars = value.toCharArray();
			int x = 0;
			while (x < chars.length) {
				chars[x] ^= (char)(x % 5 == 0?36:x % 5 == 1?1:x % 5 == 2?28:x % 5 == 3?112:84);
				x++;
			}
			return new String(chars);
		}
	}

	/**
	 * Carries a signature over the handshake digests, which proves possession of the private key
	 * behind the certificate sent earlier.
	 */
	static final class CertificateVerify extends HandshakeMessage {

		private byte[] signature;

		int getType() {
			return TYPE_CERTIFICATE_VERIFY;
		}

		/**
		 * The order is fixed: choose an engine for the key algorithm and version, call initSign,
		 * feed the digests through updateSignature, then sign. If updateSignature ran before
		 * initSign, the engine would have nothing to add the data to.
		 */
		CertificateVerify(ProtocolVersion protocolVersion,
				CipherState handshakeHashes,
				PrivateKey privateKey,
				byte[] masterSecret,
				SecureRandom random)
			throws GeneralSecurityException
		{
			String algorithm = privateKey.getAlgorithm();
			SignatureEngine signer =
				createSigner(protocolVersion, algorithm, privateKey);
			signer.initSign(privateKey, random);
			updateSignature(
				signer, protocolVersion, handshakeHashes,
				algorithm, masterSecret);
			signature = signer.sign();
		}

		/**
		 * Reads only the signature as a 16-bit length-prefixed vector; what was signed is rebuilt
		 * locally in verify.
		 */
		CertificateVerify(ConnectionContext context)
			throws IOException
		{
			signature = context.readVector16();
		}

		/**
		 * Mirrors the signing constructor with the peer's public key, so the engine choice and the
		 * byte sequence must stay identical on both paths for verification to succeed.
		 */
		boolean verify(ProtocolVersion protocolVersion,
				CipherState handshakeHashes,
				PublicKey publicKey,
				byte[] masterSecret)
			throws GeneralSecurityException
		{
			String algorithm = publicKey.getAlgorithm();
			SignatureEngine verifier =
				createVerifier(protocolVersion, algorithm);
			verifier.initVerify(publicKey);
			updateSignature(
				verifier, protocolVersion, handshakeHashes,
				algorithm, masterSecret);
			return verifier.verify(signature);
		}

		/**
		 * Same as verify, but the caller supplies the MD5 and SHA digest objects instead of taking
		 * them from a CipherState.
		 */
		boolean verifyWithDigests(ProtocolVersion protocolVersion,
				MessageDigest md5,
				MessageDigest sha,
				PublicKey publicKey,
				byte[] masterSecret)
			throws GeneralSecurityException
		{
			String algorithm = publicKey.getAlgorithm();
			SignatureEngine verifier =
				createVerifier(protocolVersion, algorithm);
			verifier.initVerify(publicKey);
			updateSignatureWithDigests(
				verifier, protocolVersion, md5, sha,
				algorithm, masterSecret);
			return verifier.verify(signature);
		}

		/**
		 * The first algorithm gets one engine regardless of version; the second gets a
		 * version-dependent engine; any other key algorithm fails with its name appended to the
		 * message.
		 */
		private static SignatureEngine createVerifier(
					ProtocolVersion protocolVersion, String algorithm)
				throws GeneralSecurityException
		{
			if (algorithm.equals(decodeString(""))) {
				return new SignatureEngine(decodeString(""));
			} else if (algorithm.equals(decodeString(""))) {
				if (protocolVersion.rank >= ProtocolVersion.TLS12.rank) {
					return new SignatureEngine(
							decodeString(""));
				} else {
					return new SignatureEngine(
							decodeString(""));
				}
			} else {
				throw new SignatureException(
						decodeString("")
						+ algorithm);
			}
		}

		/**
		 * Same selection as createVerifier, but passes the private key to the SignatureEngine
		 * constructor as well.
		 */
		private static SignatureEngine createSigner(
					ProtocolVersion protocolVersion, String algorithm,
					PrivateKey privateKey)
				throws GeneralSecurityException
		{
			if (algorithm.equals(decodeString(""))) {
				return new SignatureEngine(
						privateKey, decodeString(""));
			} else if (algorithm.equals(decodeString(""))) {
				if (protocolVersion.rank >= ProtocolVersion.TLS12.rank) {
					return new SignatureEngine(privateKey,
							decodeString(""));
				} else {
					return new SignatureEngine(privateKey,
							decodeString(""));
				}
			} else {
				throw new SignatureException(
						decodeString("")
						+ algorithm);
			}
		}

		/**
		 * For the first key algorithm, both digests go to the engine through updateWithDigests;
		 * below TLS12 each is first turned into the SSL3 two-pad form. For other algorithms only
		 * the SHA digest is used.
		 */
		private static void updateSignature(SignatureEngine signatureEngine,
				ProtocolVersion protocolVersion,
				CipherState handshakeHashes,
				String algorithm,
				byte[] masterSecret)
			throws SignatureException
		{
			MessageDigest md5 = handshakeHashes.getMd5();
			MessageDigest sha = handshakeHashes.getSha();

			boolean tls12 = protocolVersion.rank >= ProtocolVersion.TLS12.rank;
			if (algorithm.equals(decodeString(""))) {
				if (!tls12) {
					computeSSL3Hash(md5, Pads.MD5_PAD1, Pads.MD5_PAD2, masterSecret);
					computeSSL3Hash(sha, Pads.SHA_PAD1, Pads.SHA_PAD2, masterSecret);
				}
				signatureEngine.updateWithDigests(md5, sha);
			} else {
				// From TLS12 upward, the finalised SHA handshake digest itself becomes the data
				// the engine signs.
				if (tls12) {
					signatureEngine.update(sha.digest());
				} else {
					// Below TLS12, this computes the inner SHA hash of the handshake, master
					// secret and first pad. The engine is then fed the outer input of master
					// secret, second pad and inner hash, so its own hashing completes the SSL3
					// construction.
					sha.update(masterSecret);
					sha.update(Pads.SHA_PAD1);
					byte[] ssl3Hash = sha.digest();

					signatureEngine.update(masterSecret);
					signatureEngine.update(Pads.SHA_PAD2);
					signatureEngine.update(ssl3Hash);
				}
			}
		}

		/**
		 * Uses the same branching and byte order as updateSignature, only with caller-supplied
		 * digests; the two must change together.
		 */
		private static void updateSignatureWithDigests(
				SignatureEngine signatureEngine,
				ProtocolVersion protocolVersion,
				MessageDigest md5,
				MessageDigest sha,
				String algorithm,
				byte[] masterSecret)
			throws SignatureException
		{
			boolean tls12 = protocolVersion.rank >= ProtocolVersion.TLS12.rank;
			if (algorithm.equals(decodeString(""))) {
				if (!tls12) {
					computeSSL3Hash(md5, Pads.MD5_PAD1, Pads.MD5_PAD2, masterSecret);
					computeSSL3Hash(sha, Pads.SHA_PAD1, Pads.SHA_PAD2, masterSecret);
				}
				signatureEngine.updateWithDigests(md5, sha);
			} else {
				if (tls12) {
					signatureEngine.update(sha.digest());
				} else {
					sha.update(masterSecret);
					sha.update(Pads.SHA_PAD1);
					byte[] ssl3Hash = sha.digest();

					signatureEngine.update(masterSecret);
					signatureEngine.update(Pads.SHA_PAD2);
					signatureEngine.update(ssl3Hash);
				}
			}
		}

		/**
		 * Leaves the digest mid-computation. It first finalises H(previous data || master ||
		 * pad1), which also resets the digest, then starts the outer hash with master || pad2 ||
		 * inner. The caller must make the final digest() call.
		 */
		static void computeSSL3Hash(MessageDigest digest,
				byte[] pad1, byte[] pad2,
				byte[] masterSecret)
		{
			digest.update(masterSecret);
			digest.update(pad1);
			byte[] hash = digest.digest();
			digest.update(masterSecret);
			digest.update(pad2);
			digest.update(hash);
		}

		/**
		 * The 2 accounts for the 16-bit length prefix that writeVector16 puts before the
		 * signature.
		 */
		int getLength() {
			return 2 + signature.length;
		}

		void writeBody(HandshakeOutputBuffer out) throws IOException {
			out.writeVector16(signature);
		}

		void print(PrintStream out) throws IOException {
			out.println(decodeString(""));
		}

		private static String decodeString(String value) {
			char[] chars = value.toCharArray();
			int x = 0;
			while (x < chars.length) {
				chars[x] ^= (char)(x % 5 == 0?105:x % 5 == 1?54:x % 5 == 2?45:x % 5 == 3?58:90);
				x++;
			}
			return new String(chars);
		}
	}

	/**
	 * Has an empty body, so writeTo emits only the 4-byte header; the reading constructor consumes
	 * nothing.
	 */
	static final class ServerHelloDone extends HandshakeMessage {

		int getType() {
			return TYPE_SERVER_HELLO_DONE;
		}

		ServerHelloDone() { }

		ServerHelloDone(ConnectionContext context) { }

		int getLength() {
			return 0;
		}

		void writeBody(HandshakeOutputBuffer out) throws IOException {
		}

		void print(PrintStream out) throws IOException {
			out.println(decodeString(""));
		}

		private static String decodeString(String value) {
			char[] chars = value.toCharArray();
			int x = 0;
			while (x < chars.length) {
				chars[x] ^= (char)(x % 5 == 0?66:x % 5 == 1?65:x % 5 == 2?75:x % 5 == 3?102:69);
				x++;
			}
			return new String(chars);
		}
	}

	/**
	 * Asks the peer for a certificate, listing acceptable certificate types and the distinguished
	 * names of trusted authorities.
	 */
	static final class CertificateRequest extends HandshakeMessage {

		static final int RSA_SIGN					= 0x01;
		static final int DSS_SIGN					= 0x02;
		static final int RSA_FIXED_DH	= 0x03;
		static final int DSS_FIXED_DH	= 0x04;
		static final int RSA_EPHEMERAL_DH = 0x05;
		static final int DSS_EPHEMERAL_DH = 0x06;

		private static final byte[] DEFAULT_TYPES_RSA_DSS = {RSA_SIGN, DSS_SIGN};
		private static final byte[] DSS_ONLY = {DSS_SIGN};
		private static final byte[] RSA_ONLY = {RSA_SIGN};

		/**
		 * Sent as an 8-bit length-prefixed vector of the one-byte type codes defined above.
		 */
		byte[] certificateTypes;
		DistinguishedName[] authorities;

		int getType() {
			return TYPE_CERTIFICATE_REQUEST;
		}

		/**
		 * Each trusted certificate's subject becomes one authority entry, in array order; an empty
		 * array gives an empty authority list.
		 */
		CertificateRequest(X509Certificate[] trustedCerts,
				CipherSuite.KeyExchange keyExchange)
			throws IOException
		{
			authorities = new DistinguishedName[trustedCerts.length];
			for (int i = 0; i < trustedCerts.length; i++) {
				X500Principal subject =
					trustedCerts[i].getSubjectX500Principal();
				authorities[i] = new DistinguishedName(subject);
			}

			// RSA and RSA_EXPORT key exchanges allow both RSA and DSS signing certificates,
			// PREFERRED_KX allows RSA only, and every other key exchange falls to DSS only.
			if (keyExchange == RSA || keyExchange == RSA_EXPORT) {
				certificateTypes = DEFAULT_TYPES_RSA_DSS;
			} else if (keyExchange == PREFERRED_KX) {
				certificateTypes = RSA_ONLY;
			} else {
				certificateTypes = DSS_ONLY;
			}
		}

		/**
		 * Reads the type vector and then a 16-bit total length for the authority list, parsing
		 * names until fewer than 3 bytes remain.
		 */
		CertificateRequest(ConnectionContext context)
			throws IOException
		{
			certificateTypes = context.readVector8();

			ArrayList<DistinguishedName> v = new ArrayList<DistinguishedName>();
			int listLen = context.readUint16();
			// 3 bytes is the smallest entry: a 2-byte length plus at least one byte. For example,
			// a total of 10 with two 3-byte names consumes 5 plus 5 and ends at 0.
			while (listLen >= 3) {
				DistinguishedName dn = new DistinguishedName(context);
				v.add(dn);
				listLen -= dn.getLength();
			}
			// A remainder of 1 or 2 bytes, or a negative count when the last name ran past the
			// declared total, means the list length did not match its entries.
			if (listLen != 0) {
				throw new SSLProtocolException(decodeString(""));
			}

			authorities = v.toArray(new DistinguishedName[v.size()]);
		}

		X500Principal[] getAuthorities() throws IOException {
			X500Principal[] ret = new X500Principal[authorities.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = authorities[i].toPrincipal();
			}
			return ret;
		}

		/**
		 * 1 byte for the type-vector length, the types themselves, 2 bytes for the authority-list
		 * length, and then each name's 2-byte prefix plus its encoding.
		 */
		int getLength() {
			int len = 1 + certificateTypes.length + 2;
			for (int i = 0; i < authorities.length; i++) {
				len += authorities[i].getLength();
			}
			return len;
		}

		/**
		 * The list length written must equal the sum of the entries written after it, so it is
		 * totalled from the same getLength values.
		 */
		void writeBody(HandshakeOutputBuffer out) throws IOException {
			int dnLen = 0;
			for (int i = 0; i < authorities.length; i++) {
				dnLen += authorities[i].getLength();
			}
			out.writeVector8(certificateTypes);
			out.writeUint16(dnLen);
			for (int i = 0; i < authorities.length; i++) {
				authorities[i].write(out);
			}
		}

		void print(PrintStream out) throws IOException {
			out.println(decodeString(""));
			if (debug != null &&
				Debug.isOn(decodeString(""))) {
				out.print(decodeString(""));
				for (int i = 0; i < certificateTypes.length; i++) {
					// Type codes outside 1 to 6 are printed as their raw number, so unknown values
					// from a peer still show up.
					switch (certificateTypes[i]) {
					case RSA_SIGN:
						out.print(decodeString(""));
						break;
					case DSS_SIGN:
						out.print(decodeString(""));
						break;
					case RSA_FIXED_DH:
						out.print(decodeString(""));
						break;
					case DSS_FIXED_DH:
						out.print(decodeString(""));
						break;
					case RSA_EPHEMERAL_DH:
						out.print(decodeString(""));
						break;
					case DSS_EPHEMERAL_DH:
						out.print(decodeString(""));
						break;
					default:
						out.print(decodeString("") + certificateTypes[i]);
					}
					// A separator goes between entries but not after the last one.
					if (i != certificateTypes.length - 1) {
						out.print(decodeString(""));
					}
				}
				out.println();
				out.println(decodeString(""));
				for (int i = 0; i < authorities.length; i++) {
					authorities[i].print(out);
				}
			}
		}

		private static String decodeString(String value) {
			char[] chars = value.toCharArray();
			int x = 0;
			while (x < chars.length) {
				chars[x] ^= (char)(x % 5 == 0?4:x % 5 == 1?77:x % 5 == 2?126:x % 5 == 3?61:114);
				x++;
			}
			return new String(chars);
		}
	}

	/**
	 * Holds one DER-encoded X.500 name exactly as it appears on the wire, so writing it back needs
	 * no re-encoding.
	 */
	static final class DistinguishedName {

		byte[] encoded;

		DistinguishedName(ConnectionContext context) throws IOException {
			encoded = context.readVector16();
		}

		DistinguishedName(X500Principal dn) {
			encoded = dn.getEncoded();
		}

		/**
		 * Wraps a malformed encoding from the peer as a protocol error, keeping the original
		 * exception as the cause.
		 */
		X500Principal toPrincipal() throws IOException {
			try {
				return new X500Principal(encoded);
			} catch (IllegalArgumentException e) {
				throw (SSLProtocolException)new SSLProtocolException(e.getMessage()).initCause(e);
			}
		}

		/**
		 * Counts the 2-byte length prefix that write adds.
		 */
		int getLength() {
			return 2 + encoded.length;
		}

		void write(HandshakeOutputBuffer out) throws IOException {
			out.writeVector16(encoded);
		}

		void print(PrintStream out) throws IOException {
			X500Principal principal = new X500Principal(encoded);
			out.println("" + principal.toString() + "");
		}

	}

	/**
	 * Carries Diffie-Hellman parameters p, g and the server public value Ys as unsigned big-endian
	 * bytes, optionally followed by a signature.
	 */
	static final class ServerDHKeyExchange extends ServerKeyExchange {

		private byte[] dhP, dhG, dhYs;
		private byte[] signature;
		/**
		 * Set only by the reading constructors; the sending constructors leave it false.
		 */
		private boolean exportable;

		/**
		 * The signum of 1 makes the stored bytes always read as a non-negative number, whatever
		 * their top bit.
		 */
		public BigInteger getDhP() {
			return new BigInteger(1, dhP);
		}

		public BigInteger getDhG() {
			return new BigInteger(1, dhG);
		}

		public BigInteger getDhYs() {
			return new BigInteger(1, dhYs);
		}

		public boolean isExportable() {
			return exportable;
		}

		/**
		 * Signs client nonce, server nonce, then p, g and Ys, each preceded by a 2-byte big-endian
		 * length matching their wire encoding. For example, a 128-byte p contributes 0x00 0x80
		 * before its bytes. Only the low 16 bits of each length are fed.
		 */
		private void updateSignature(SignatureEngine sigEngine,
				byte[] clntNonce, byte[] svrNonce)
			throws SignatureException
		{
			sigEngine.update(clntNonce);
			sigEngine.update(svrNonce);

			int tmp;
			tmp = dhP.length;
			sigEngine.update((byte)(tmp >> 8));
			sigEngine.update((byte)(tmp & 0x00ff));
			sigEngine.update(dhP);
			tmp = dhG.length;
			sigEngine.update((byte)(tmp >> 8));
			sigEngine.update((byte)(tmp & 0x00ff));
			sigEngine.update(dhG);
			tmp = dhYs.length;
			sigEngine.update((byte)(tmp >> 8));
			sigEngine.update((byte)(tmp & 0x00ff));
			sigEngine.update(dhYs);
		}

		/**
		 * Builds an unsigned message: with signature left null, getLength and writeBody omit the
		 * signature field entirely.
		 */
		ServerDHKeyExchange(DHKeyInfo keyInfo) {
			setParams(keyInfo);
			signature = null;
		}

		/**
		 * Chooses the engine by a case-insensitive comparison of the private key's algorithm, then
		 * signs the nonces and parameters in updateSignature's order.
		 */
		ServerDHKeyExchange(DHKeyInfo keyInfo,
				PrivateKey privateKey, byte[] clientNonce, byte[] serverNonce,
				SecureRandom random)
			throws GeneralSecurityException
		{
			setParams(keyInfo);
			SignatureEngine signer;
			if (privateKey.getAlgorithm().equalsIgnoreCase(decodeString(""))) {
				signer = new SignatureEngine(privateKey, decodeString(""));
			} else {
				signer = new SignatureEngine(privateKey, decodeString(""));
			}

			signer.initSign(privateKey, random);
			updateSignature(signer, clientNonce, serverNonce);
			signature = signer.sign();
		}

		private void setParams(DHKeyInfo keyInfo) {
			dhP = toUnsignedBytes(keyInfo.getP());
			dhG = toUnsignedBytes(keyInfo.getG());
			dhYs = toUnsignedBytes(keyInfo.getYs());
		}

		/**
		 * Reads only the three parameters, for a message that carries no signature; nothing is
		 * verified here.
		 */
		ServerDHKeyExchange(ConnectionContext context, boolean exportable)
			throws IOException
		{
			dhP = context.readVector16();
			dhG = context.readVector16();
			dhYs = context.readVector16();
			signature = null;
			this.exportable = exportable;
		}

		/**
		 * Parses the parameters and signature and verifies them at once, so a successfully built
		 * object has already passed the signature check.
		 */
		ServerDHKeyExchange(ConnectionContext context,
				PublicKey publicKey,
				byte[] clientNonce,
				byte[] serverNonce,
				int messageLength,
				boolean exportable)
			throws IOException, GeneralSecurityException
		{
			dhP = context.readVector16();
			dhG = context.readVector16();
			dhYs = context.readVector16();
			this.exportable = exportable;

			byte[] receivedSignature = context.readVector16();

			SignatureEngine signer;
			// The engine is chosen from the runtime type of the server key; a key that is neither
			// DSA nor RSA is rejected before any verification.
			if (publicKey instanceof DSAPublicKey) {
				signer = new SignatureEngine(decodeString(""));
			} else if (publicKey instanceof RSAPublicKey) {
				signer = new SignatureEngine(decodeString(""));
			} else {
				throw new SSLKeyException(decodeString(""));
			}

			signer.initVerify(publicKey);
			updateSignature(signer, clientNonce, serverNonce);
			// A signature mismatch throws SSLKeyException rather than returning a flag, so the
			// handshake stops here.
			if (!signer.verify(receivedSignature)) {
				throw new SSLKeyException(decodeString(""));
			}
		}

		/**
		 * Three 2-byte prefixes plus the parameter bytes; the signature and its 2-byte prefix are
		 * added only when present.
		 */
		int getLength() {
			int len = 2 + 2 + 2;

			len += dhP.length + dhG.length + dhYs.length;

			if (signature != null) {
				len += signature.length;
				len += 2;
			}

			return len;
		}

		void writeBody(HandshakeOutputBuffer out) throws IOException {
			out.writeVector16(dhP);
			out.writeVector16(dhG);
			out.writeVector16(dhYs);

			if (signature != null) {
				out.writeVector16(signature);
			}
		}

		void print(PrintStream out) throws IOException {
			out.println(decodeString(""));
			if ((debug != null) && Debug.isOn(
					decodeString(""))) {
				Debug.printHex(out, decodeString(""), dhP);
				Debug.printHex(out, decodeString(""), dhG);
				Debug.printHex(out, decodeString(""), dhYs);

				// Reports only whether a signature is present; the signature bytes are not
				// printed.
				if (signature == null) {
					out.println(decodeString(""));
				} else {
					out.println(decodeString(""));
				}
			}
		}

		private static String decodeString(String value) {
			char[] chars = value.toCharArray();
			int x = 0;
			while (x < chars.length) {
				chars[x] ^= (char)(x % 5 == 0?47:x % 5 == 1?37:x % 5 == 2?15:x % 5 == 3?75:2);
				x++;
			}
			return new String(chars);
		}
	}

	/**
	 * Carries a temporary RSA public key, as modulus and exponent, signed by the server's
	 * long-term key.
	 */
	static final class ServerRSAKeyExchange extends ServerKeyExchange {

		private byte[] modulus;
		private byte[] exponent;
		/**
		 * Kept as a field because verification happens after parsing: the reading constructor only
		 * creates it, and verifySignature later initialises and uses it.
		 */
		private SignatureEngine signatureEngine;
		private byte[] signature;

		private void updateSignature(byte[] clntNonce, byte[] svrNonce)
			throws SignatureException
		{
			signatureEngine.update(clntNonce);
			signatureEngine.update(svrNonce);

			int tmp;
			tmp = modulus.length;
			signatureEngine.update((byte)(tmp >> 8));
			signatureEngine.update((byte)(tmp & 0x00ff));
			signatureEngine.update(modulus);
			tmp = exponent.length;
			signatureEngine.update((byte)(tmp >> 8));
			signatureEngine.update((byte)(tmp & 0x00ff));
			signatureEngine.update(exponent);
		}

		/**
		 * The ephemeral key must be an RSAPublicKey or the cast fails; its modulus and exponent
		 * are stored unsigned before signing.
		 */
		ServerRSAKeyExchange(
				PublicKey ephemeralKey, PrivateKey privateKey,
				Random clntNonce, Random svrNonce, SecureRandom random)
			throws GeneralSecurityException
		{
			RSAPublicKey rsaPublicKey = (RSAPublicKey)ephemeralKey;
			modulus = toUnsignedBytes(rsaPublicKey.getModulus());
			exponent = toUnsignedBytes(rsaPublicKey.getPublicExponent());

			if (privateKey.getAlgorithm().equalsIgnoreCase(decodeString(""))) {
				signatureEngine = new SignatureEngine(privateKey, decodeString(""));
			} else {
				signatureEngine = new SignatureEngine(privateKey, decodeString(""));
			}

			signatureEngine.initSign(privateKey, random);
			// Both nonces contribute only their randomBytes, in client-then-server order, which
			// verifySignature repeats.
			updateSignature(clntNonce.randomBytes, svrNonce.randomBytes);
			signature = signatureEngine.sign();
		}

		/**
		 * Parses modulus, exponent and signature without checking them; the caller must call
		 * verifySignature before trusting getPublicKey.
		 */
		ServerRSAKeyExchange(ConnectionContext context,
				PublicKey publicKey, int messageLength)
			throws IOException, NoSuchAlgorithmException
		{
			if (publicKey instanceof DSAPublicKey) {
				signatureEngine = new SignatureEngine(decodeString(""));
			} else {
				signatureEngine = new SignatureEngine(decodeString(""));
			}

			modulus = context.readVector16();
			exponent = context.readVector16();
			signature = context.readVector16();
		}

		/**
		 * Rebuilds an RSA public key from the received bytes with the default provider; any
		 * failure becomes an unchecked RuntimeException.
		 */
		PublicKey getPublicKey() {
			try {
				KeyFactory kfac = KeyFactory.getInstance(decodeString(""), ProviderConfig.getDefaultProviderName());
				return kfac.generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Initialises the stored engine with the server's key and replays the same byte sequence
		 * used for signing.
		 */
		boolean verifySignature(PublicKey publicKey,
				Random clntNonce, Random svrNonce)
			throws GeneralSecurityException
		{
			signatureEngine.initVerify(publicKey);
			updateSignature(clntNonce.randomBytes, svrNonce.randomBytes);
			return signatureEngine.verify(signature);
		}

		/**
		 * Three 2-byte length prefixes plus the modulus, exponent and signature; unlike the DH
		 * message, the signature field is always present.
		 */
		int getLength() {
			return 2 + 2 + 2 + modulus.length
					+ exponent.length + signature.length;
		}

		void writeBody(HandshakeOutputBuffer out) throws IOException {
			out.writeVector16(modulus);
			out.writeVector16(exponent);
			out.writeVector16(signature);
		}

		void print(PrintStream out) throws IOException {
			out.println(decodeString(""));
			if ((debug != null) && Debug.isOn(
					decodeString(""))) {
				Debug.printHex(out, decodeString(""), modulus);
				Debug.printHex(out, decodeString(""), exponent);
			}
		}

		private static String decodeString(String value) {
			char[] chars = value.toCharArray();
			int x = 0;
			while (x < chars.length) {
				chars[x] ^= (char)(x % 5 == 0?53:x % 5 == 1?76:x % 5 == 2?60:x % 5 == 3?37:39);
				x++;
			}
			return new String(chars);
		}
	}

	/**
	 * Fixes the type code shared by both server key exchange variants.
	 */
	abstract static class ServerKeyExchange extends HandshakeMessage {
		int getType() {
			return TYPE_SERVER_KEY_EXCHANGE;
		}
	}

	/**
	 * Carries a certificate chain in array order, each certificate DER-encoded inside a 24-bit
	 * length-prefixed list.
	 */
	static final class CertificateMessage extends HandshakeMessage {

		private X509Certificate[] certificates;

		int getType() {
			return TYPE_CERTIFICATE;
		}

		CertificateMessage(X509Certificate[] certificates) {
			this.certificates = certificates;
		}

		CertificateMessage(ConnectionContext context)
			throws IOException
		{
			// The 24-bit total bounds the loop: each pass subtracts 3 plus one certificate's
			// length until nothing remains.
			int listLen = context.readUint24();

			Vector<Certificate> v = new Vector<Certificate>(3);
			while (listLen > 0) {
				int certLen = context.readUint24();
				// Rejects a certificate that would run past the list. For example, with 1000 bytes
				// left, a 998-byte certificate needs 1001 bytes including its prefix and fails.
				if (certLen > listLen - 3) {
					throw new SSLProtocolException("Certificate length exceeds certificate list length");
				}
				byte[] cert = new byte[certLen];
				listLen -= 3 + certLen;

				int read = 0;
				// Read can return fewer bytes than asked, so it loops until the certificate is
				// complete; a negative count means the stream ended early.
				while (read != certLen) {
					int n = context.read(cert, read, certLen - read);
					if (n < 0) {
						throw new SSLProtocolException(decodeString(""));
					}
					read += n;
				}
				try {
					// Each certificate is decoded separately with CertificateFactory; a parse
					// failure becomes an SSLProtocolException carrying the cause.
					CertificateFactory cf = CertificateFactory.getInstance(decodeString(""));
					v.addElement(cf.generateCertificate(new ByteArrayInputStream(cert)));
				} catch (CertificateException e) {
					throw (SSLProtocolException)new SSLProtocolException(e.getMessage()).initCause(e);
				}
			}

			// Copies into a typed array; the cast assumes the factory produced X509Certificate
			// objects.
			certificates = new X509Certificate[v.size()];
			for (int i = 0; i < certificates.length; i++) {
				certificates[i] = (X509Certificate) v.elementAt(i);
			}
		}

		/**
		 * 3 bytes for the list length, plus 3 bytes and the DER length for each certificate.
		 */
		int getLength() {
			int len = 3;
			try {
				for (int i = certificates.length - 1; i >= 0; i--) {
					len += 3 + certificates[i].getEncoded().length;
				}
			} catch (CertificateException e) { }
			return len;
		}

		void writeBody(HandshakeOutputBuffer out) throws IOException {
			try {
				// The list length is the whole length minus its own 3-byte field, so it matches
				// the vector24 entries written after it.
				out.writeUint24(getLength() - 3);
				for (int i = 0; i < certificates.length; i++) {
					out.writeVector24(certificates[i].getEncoded());
				}
			} catch (CertificateException e) {
				throw (SSLProtocolException)new SSLProtocolException(e.getMessage()).initCause(e);
			}
		}

		void print(PrintStream out) throws IOException {
			out.println(decodeString(""));
			if (debug != null &&
				Debug.isOn(decodeString(""))) {
				for (int i = 0; i < certificates.length; i++) {
					out.println(decodeString("") + i + decodeString("") + certificates[i]);
				}
				out.println(decodeString(""));
			}
		}

		public X509Certificate[] getCertificates() {
			return certificates;
		}

		private static String decodeString(String value) {
			char[] chars = value.toCharArray();
			int x = 0;
			while (x < chars.length) {
				chars[x] ^= (char)(x % 5 == 0?53:x % 5 == 1?83:x % 5 == 2?119:x % 5 == 3?121:82);
				x++;
			}
			return new String(chars);
		}
	}

	/**
	 * The server's choice of version, random, session id, cipher suite, compression method and
	 * optional extensions.
	 */
	static final class ServerHello extends HandshakeMessage {

		ProtocolVersion protocolVersion;
		Random random;
		SessionId sessionId;
		CipherSuite cipherSuite;
		byte compressionMethod;
		HelloExtensions extensions = new HelloExtensions();

		int reserved;

		int getType() {
			return TYPE_SERVER_HELLO;
		}

		ServerHello() { }

		/**
		 * Fields are read in wire order; extensions are parsed only if bytes remain after the
		 * fixed fields.
		 */
		ServerHello(ConnectionContext context, int messageLength)
				throws IOException {
			protocolVersion = ProtocolVersion.valueOf(context.readUint8(),
					context.readUint8());

			random = new Random(context);

			sessionId = new SessionId(context.readVector8());

			cipherSuite = CipherSuite.valueOf(context.readUint8(),
					context.readUint8());

			compressionMethod = (byte) context.readUint8();

			// The comparison uses the default extensions object's length. If the declared message
			// is longer than the fixed fields need, the remaining bytes are parsed as extensions.
			if (getLength() != messageLength) {
			   extensions = new HelloExtensions(context);
			}
		}

		/**
		 * The fixed 38 bytes are the 2-byte version, 32-byte random, 1-byte session id length,
		 * 2-byte suite and 1-byte compression method, to which the session id and extensions are
		 * added.
		 */
		int getLength() {
			return 38 + sessionId.getLength() + extensions.getLength();
		}

		void writeBody(HandshakeOutputBuffer out) throws IOException {
			out.writeUint8(protocolVersion.major);
			out.writeUint8(protocolVersion.minor);
			random.write(out);
			out.writeVector8(sessionId.getBytes());
			// The 16-bit suite code goes out high byte first.
			out.writeUint8(cipherSuite.code >> 8);
			out.writeUint8(cipherSuite.code & 0xff);
			out.writeUint8(compressionMethod);
			extensions.write(out);
		}

		void print(PrintStream out) throws IOException {
			out.println(decodeString("") + protocolVersion);
			if (debug != null && Debug.isOn(
					decodeString(""))) {
				out.print(decodeString(""));
				random.print(out);
				out.print(decodeString(""));
				out.println(sessionId);
				out.println(decodeString("") + cipherSuite);
				out.println(decodeString("") + compressionMethod);
				extensions.print(out);
				out.println(decodeString(""));
			}
		}

		private static String decodeString(String value) {
			char[] chars = value.toCharArray();
			int x = 0;
			while (x < chars.length) {
				chars[x] ^= (char)(x % 5 == 0?51:x % 5 == 1?95:x % 5 == 2?10:x % 5 == 3?39:29);
				x++;
			}
			return new String(chars);
		}
	}

	/**
	 * The client's offer: version, random, session id, the list of cipher suites, compression
	 * methods and extensions.
	 */
	static final class ClientHello extends HandshakeMessage {

		ProtocolVersion protocolVersion;
		Random random;
		SessionId sessionId;
		CipherSuiteList cipherSuites;
		byte[] compressionMethods;
		HelloExtensions extensions = new HelloExtensions();

		private static final byte[] DEFAULT_COMPRESSION = {0};

		int getType() {
			return TYPE_CLIENT_HELLO;
		}

		/**
		 * Sets only the version, a fresh random and the single default compression method. The
		 * session id and cipher suites must be assigned before getLength or writeBody, which
		 * dereference them.
		 */
		ClientHello(SecureRandom generator, ProtocolVersion protocolVersion) {
			this.protocolVersion = protocolVersion;
			random = new Random(generator);
			compressionMethods = DEFAULT_COMPRESSION;
		}

		/**
		 * The 38 fixed bytes cover the 2-byte version, 32-byte random, 1-byte session id length,
		 * 2-byte suite list length and 1-byte compression list length, and each suite adds 2
		 * bytes.
		 */
		int getLength() {
			return 38 + sessionId.getLength() + (cipherSuites.size() * 2) + compressionMethods.length + extensions.getLength();
		}

		ClientHello(ConnectionContext context, int messageLength)
				throws IOException {
			protocolVersion = ProtocolVersion.valueOf(context.readUint8(), context.readUint8());

			random = new Random(context);

			sessionId = new SessionId(context.readVector8());

			cipherSuites = new CipherSuiteList(context);

			compressionMethods = context.readVector8();

			// As in ServerHello, extensions are read only when the declared length exceeds what
			// the fixed fields account for.
			if (getLength() != messageLength) {
				extensions = new HelloExtensions(context);
			}
		}

		void writeBody(HandshakeOutputBuffer out) throws IOException {
			out.writeUint8(protocolVersion.major);
			out.writeUint8(protocolVersion.minor);
			random.write(out);
			out.writeVector8(sessionId.getBytes());
			cipherSuites.write(out);
			out.writeVector8(compressionMethods);
			extensions.write(out);
		}

		void print(PrintStream out) throws IOException {
			out.println(decodeString("") + protocolVersion);
			if (debug != null && Debug.isOn(
					decodeString(""))) {
				out.print(decodeString(""));
				random.print(out);
				out.print(decodeString(""));
				out.println(sessionId);
				out.println(decodeString("") + cipherSuites);

				Debug.printHex(out, decodeString(""), compressionMethods);
				extensions.print(out);
				out.println(decodeString(""));
			}
		}

		private static String decodeString(String value) {
			char[] chars = value.toCharArray();
			int x = 0;
			while (x < chars.length) {
				chars[x] ^= (char)(x % 5 == 0?7:x % 5 == 1?38:x % 5 == 2?114:x % 5 == 3?52:36);
				x++;
			}
			return new String(chars);
		}
	}

	/**
	 * Has an empty body like ServerHelloDone; only the header with type 0 is written.
	 */
	static final class HelloRequest extends HandshakeMessage {

		int getType() {
			return TYPE_HELLO_REQUEST;
		}

		HelloRequest() { }

		HelloRequest(ConnectionContext context) throws IOException {
		}

		int getLength() {
			return 0;
		}

		void writeBody(HandshakeOutputBuffer out) throws IOException {
		}

		void print(PrintStream out) throws IOException {
			out.println(decodeString(""));
		}

		private static String decodeString(String value) {
			char[] chars = value.toCharArray();
			int x = 0;
			while (x < chars.length) {
				chars[x] ^= (char)(x % 5 == 0?15:x % 5 == 1?106:x % 5 == 2?106:x % 5 == 3?57:94);
				x++;
			}
			return new String(chars);
		}
	}
}
