/*
 * Checks whether one X.509 certificate fits a usage profile chosen by the variant string given to
 * create. checkCertificate picks the checks by variant: one value skips them all, one checks
 * against a caller-supplied type through checkByType, and others run the end-entity or
 * certificate-authority checks. Each of those checks tests a key-usage bit, then extended key
 * usage, then Netscape usage through ChainVerifier. It throws ChainValidationException at the
 * first test that fails. Both fields are final, so one instance can be reused for many
 * certificates.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Checks the usage of a certificate.
 *
 */
class CertificateUsageChecker
{
	private static final String ANY_EXTENDED_USAGE = "";

	// extension OIDs
	private static final String BASIC_CONSTRAINTS_OID = "";
	private static final String SUBJECT_ALT_NAME_OID = "";
	private static final String KEY_USAGE_OID = "";
	private static final String EXTENDED_KEY_USAGE_OID = "";
	private static final String NAME_CONSTRAINTS_OID = "";
	private static final String POLICY_OID = "";

	// supported key usage types
	private static final String CERT_TYPE_PREFIX = "";

	// NOTE: The indices of bits in the key usage field.
	private static final int DIGITAL_SIGNATURE_INDEX = 0;
	/**
	 * Indexes into the boolean array returned by getKeyUsage, in X.509 key-usage bit order, so
	 * index 2 is the array's third element.
	 */
	private static final int KEY_ENCIPHERMENT_INDEX = 2;

	/**
	 * Certificate usage types for a server
	 */
	private static final Collection SERVER_USAGE_TYPES = Arrays.asList(new String[] {
		decodeText(""), decodeText(""), decodeText(""), decodeText("")
	});

	/**
	 * Certificate usage types for a client
	 */
	private static final Collection CLIENT_USAGE_TYPES = Arrays.asList(new String[] {
		decodeText("")
	});

	// INSTANCE VARIABLES
	//
	private final String variant;
	/**
	 * Read only by checkExtendedKeyUsage, where one algorithm name can let that check pass early.
	 */
	private final String algorithm;

	//---------------------------------------------
	// Creation
	//---------------------------------------------
	private CertificateUsageChecker(String algorithm, String variant) {
		// Both values come straight from create; variant selects the checks and algorithm changes
		// only the extended key usage test.
		this.algorithm = algorithm;
		this.variant = variant;
	}

	static CertificateUsageChecker create(String algorithm, String variant) {
		return new CertificateUsageChecker(algorithm, variant);
	}

	//---------------------------------------------
	// Checks
	//---------------------------------------------
	void checkCertificate(X509Certificate certificate, Object check)
		throws CertificateException
	{
		// One variant value turns off every check, so the certificate passes without any of its
		// extensions being read.
		if (variant.equals(decodeText("")))
			return; // no checks

		// Two variant values both lead to checkCertificateAuthority, and a value matched by no
		// branch throws CertificateException naming it. check is read only on the checkByType
		// branch and must be a String there, or the cast throws ClassCastException.
		if (variant.equals(decodeText("")))
			checkByType(certificate, (String)check);
		else if (variant.equals(decodeText("")))
			checkEndEntity(certificate);
		else if (variant.equals(decodeText("")))
			checkCertificateAuthority(certificate);
		else if (variant.equals(decodeText("")))
			checkCertificateAuthority(certificate);
		else
			throw new CertificateException(
				decodeText("") + variant
			);
	}

	/**
	 * getCriticalExtensionOIDs returns null when the certificate has no extensions, and the
	 * empty-set substitute lets callers use contains and remove without null tests.
	 */
	private Set getCriticalExtensions(X509Certificate certificate) {
		Set oids = certificate.getCriticalExtensionOIDs();
		if (oids == null)
			oids = Collections.EMPTY_SET;

		return oids;
	}

	private void removeAnyOid(Set oids) throws CertificateException {
		oids.remove(decodeText(""));
	}

	/**
	 * Returns true if the certificate's extended key usage matches the usageType.
	 */
	private boolean checkExtendedKeyUsage(
		X509Certificate certificate, Set oids, String usageType
	)
		throws CertificateException
	{
		// For one algorithm name, a certificate whose critical OIDs lack a particular entry passes
		// without its extended key usage being read.
		if (algorithm.equals(decodeText("")) && !oids.contains(decodeText("")))
			return true;

		// A missing extension counts as allowing any usage; otherwise the list must hold the
		// requested usage OID or a catch-all OID.
		List extendedKeyUsage =  certificate.getExtendedKeyUsage();
		if (extendedKeyUsage == null)
			return true; // any usage

		return (extendedKeyUsage.contains(usageType) || extendedKeyUsage.contains(decodeText("")));
	}

	/**
	 * Returns true if the certificate's key usage matches the key usage.
	 */
	private boolean checkKeyUsageBit(X509Certificate certificate, int bit)
		throws CertificateException
	{
		boolean[] keyUsage = certificate.getKeyUsage();
		if (keyUsage == null)
			return true; // any usage

		// The length test handles a short key-usage array: asking a two-element array for bit 2
		// returns false instead of throwing ArrayIndexOutOfBoundsException.
		return (keyUsage.length > bit && keyUsage[bit]);
	}

	/**
	 * The tests run in a fixed order and stop at the first failure, so the exception reports
	 * whichever of key usage, extended key usage or Netscape usage fails first.
	 */
	private void checkEndEntity(X509Certificate certificate) throws CertificateException
	{
		Set oids = getCriticalExtensions(certificate);

		// Check key usage.
		if (!checkKeyUsageBit(certificate, DIGITAL_SIGNATURE_INDEX))
			throw new ChainValidationException(
				decodeText(""),
				ChainValidationException.UNKNOWN, certificate
			);

		// Check extended key usage.
		if (!checkExtendedKeyUsage(certificate, oids, decodeText("")))
			throw new ChainValidationException(
				decodeText(""),
				ChainValidationException.UNKNOWN, certificate
			);

		// Check netscape key usage.
		if (!ChainVerifier.hasNetscapeUsage(certificate, decodeText("")))
			throw new ChainValidationException(
				decodeText(""),
				ChainValidationException.UNKNOWN, certificate
			);

		oids.remove(decodeText(""));
		oids.remove(decodeText(""));
		oids.remove(decodeText(""));
		removeAnyOid(oids);
	}

	 private void checkByType(X509Certificate certificate, String type)
	 	throws CertificateException
	 {
	 	Set oids = getCriticalExtensions(certificate);

	 	// The client list is tested first, so a type in both lists is treated as a client type.
	 	// Client types need the key-encipherment bit and server types the digital-signature bit. A
	 	// type in neither list throws before extended key usage is read.
	 	if (CLIENT_USAGE_TYPES.contains(type)) {
	 		// client type
			if (!checkKeyUsageBit(certificate, KEY_ENCIPHERMENT_INDEX))
				throw new ChainValidationException(
					decodeText(""),
					ChainValidationException.UNKNOWN, certificate
				);
	 	} else  if (SERVER_USAGE_TYPES.contains(type)) {
	 		// server type
			if (!checkKeyUsageBit(certificate, DIGITAL_SIGNATURE_INDEX))
				throw new ChainValidationException(
					decodeText(""),
					ChainValidationException.UNKNOWN, certificate
				);
	 	} else {
	 		// unknown type
	 		throw new CertificateException(
				decodeText("") + type
			);
	 	}

	 	// Check extended key usage.
	 	if (!checkExtendedKeyUsage(certificate, oids, decodeText("")))
	 		throw new ChainValidationException(
				decodeText(""),
				ChainValidationException.UNKNOWN, certificate
			);

	 	// Check netscape key usage.
	 	if (!ChainVerifier.hasNetscapeUsage(certificate, decodeText("")))
	 		throw new ChainValidationException(
				decodeText(""),
				ChainValidationException.UNKNOWN, certificate
			);

	 	oids.remove(decodeText(""));
	 	oids.remove(decodeText(""));
	 	oids.remove(decodeText(""));
	 	removeAnyOid(oids);
	}

	private void checkCertificateAuthority(X509Certificate certificate)
		throws CertificateException
	{
		Set oids = getCriticalExtensions(certificate);

		// Authority checks require the digital-signature bit as well, so a key-usage extension
		// with only other bits set fails here.
		if (!checkKeyUsageBit(certificate, DIGITAL_SIGNATURE_INDEX))
			throw new ChainValidationException(
				decodeText(""),
				ChainValidationException.UNKNOWN, certificate
			);

		if (!checkExtendedKeyUsage(certificate, oids, decodeText("")))
			throw new ChainValidationException(
				decodeText(""),
				ChainValidationException.UNKNOWN, certificate
			);

		// Check netscape key usage.
		if (!variant.equals(decodeText(""))) {
			// Netscape usage is tested, and its OID removed from the set, only when the variant
			// differs from one value; for that variant this test is skipped.
			if (!ChainVerifier.hasNetscapeUsage(certificate, decodeText("")))
				throw new ChainValidationException(
					decodeText(""),
					ChainValidationException.UNKNOWN, certificate
				);
			oids.remove(decodeText(""));
		}

		oids.remove(decodeText(""));
		oids.remove(decodeText(""));
		removeAnyOid(oids);
	}

	/*
	 * String decoding: each character is XORed with a repeating five-value key.
	 */
	private static String decodeText(String text) {
		// The key for each character depends on its position modulo 5. For example, index 7 gives
		// 7 % 5 = 2, so that character is XORed with the third key value.
		char[] chars = text.toCharArray();
		int len = chars.length;
		int i = 0;
		while (i < len) {
			int key;
			switch (i % 5) {
				case 0:
					key = 0x4e;
					break;
				case 1:
					key = 0x29;
					break;
				case 2:
					key = 0x66;
					break;
				case 3:
					key = 0x13;
					break;
				default:
					key = 0x77;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars);
	}
}
