package com.ibm.jsse2.util;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

/**
 * Class that encapsulates the various modes used during hostname verification.
 *
 */
public class HostMatchMode {

    /**
     * Match a server url against the token components of patterns
     * from a certificate's SANs and common name.
     */
    public static final byte MODE_TOKEN_MATCH = 1;
    private static final HostMatchMode TOKEN_MATCHER =
        new HostMatchMode(MODE_TOKEN_MATCH);

    /**
     * Allow wildcards in patterns from the common name or SANs.
     */
    public static final byte MODE_WILDCARD_MATCH = 2;
    private static final HostMatchMode WILDCARD_MATCHER =
        new HostMatchMode(MODE_WILDCARD_MATCH);


    private static final int DNS_NAME_TYPE = 2;
    private static final int IP_ADDRESS_TYPE = 7;

    private final byte mode;

    private HostMatchMode(byte mode) {
        this.mode = mode;
    }

    public static HostMatchMode forMode(byte mode) {
        if (mode == MODE_TOKEN_MATCH) {
            return TOKEN_MATCHER;
        }

        if (mode == MODE_WILDCARD_MATCH) {
            return WILDCARD_MATCHER;
        }

        throw new IllegalArgumentException(
            decodeText("") + mode);
    }

    public void verifyHost(String host,
        X509Certificate certificate)
        throws CertificateException
    {
        if (looksLikeIp(host))
            checkIpAddress(host, certificate);
        else
            checkDnsName(host, certificate);
    }

    /**
     * Guesses whether the string is an IP address: it starts and ends with a
     * digit, or it ends with a hex digit and contains at least two colons.
     */
    private static boolean looksLikeIp(String str) {
        int len = str.length();

        if (len==0) return false;

        if (isDigit(str.charAt(0)) && isDigit(str.charAt(len-1)))
            return true;

        if (! isHexDigit(str.charAt(len-1))) return false;

        int firstColon = str.indexOf(':');
        int lastColon = str.lastIndexOf(':');
        if (firstColon != -1 && firstColon != lastColon) return true;

        return false;
    }


    private static boolean isDigit(char c) {
        return ('0' <= c && c <= '9');
    }

    private static boolean isHexDigit(char c) {
        return ('0' <= c && c <= '9') ||
           ('a' <= c && c <= 'f') ||
           ('A' <= c && c <= 'F');
    }

    private static void checkIpAddress(String hostname,
        X509Certificate cert)
        throws CertificateException
    {
        Collection altNames = cert.getSubjectAlternativeNames();

        if (altNames == null) {
            throw new CertificateException(decodeText(""));
        }

        Iterator iter = altNames.iterator();
        while (iter.hasNext()) {
            List list = (List)iter.next();
            int type = ((Integer)list.get(0)).intValue();
            // Check for the IP address type
            if (type == IP_ADDRESS_TYPE) {
                if (hostname.equalsIgnoreCase((String)list.get(1))) {
                    return;
                }
            }
        }

        throw new CertificateException(
            decodeText("") + hostname + decodeText(""));
    }

    private void checkDnsName(String hostname,
        X509Certificate cert)
        throws CertificateException
    {
        // Generate pattern matching error based on subjectAlternativeNames
        // when available.
        Collection altNames = cert.getSubjectAlternativeNames();
        if (altNames != null) {
            Iterator iter = altNames.iterator();
            boolean dnsOidFound = false;
            while (iter.hasNext()) {
                List list = (List)iter.next();
                int type = ((Integer)list.get(0)).intValue();
                // Check for the dns name type
                if (type == DNS_NAME_TYPE) {
                    dnsOidFound = true;
                    if (matchByMode(hostname, (String)list.get(1))) {
                        return;
                    }

                }
            }

            if (dnsOidFound) {
                throw new CertificateException(
                    decodeText("") + hostname +
                    decodeText(""));
            }
        }

        // Fall back to common name in subject name if no
        // DNS subjectAlternativeName found.
        X500Name subjectName = getSubjectName(cert);
        DerValue commonName =
            subjectName.findMostSpecificAttribute(X500Name.commonName_oid);
        if (commonName != null) {
            try {
                if (matchByMode(hostname, commonName.getAsString())) {
                    return;
                }
            }
            catch (java.io.IOException e) {
                // ignore this entry and fall through....
            }
        }

        throw new CertificateException(decodeText("") +
            hostname + decodeText(""));
    }

    public static X500Name getSubjectName(X509Certificate peerCertificate) throws CertificateParsingException {
        try{
        X500Name name = null;
        // Must first try the principal case first.
        Principal principal = peerCertificate.getSubjectDN();
        if (principal instanceof X500Name)
            name = (X500Name) principal;
        else {
            X500Principal x500 = peerCertificate.getSubjectX500Principal();
            byte[] encoded = x500.getEncoded();
            name = new X500Name(encoded);
        }

        return name;
        } catch (java.io.IOException e){
            CertificateParsingException ce = new CertificateParsingException();
            ce.initCause(e);
            throw ce;
        }
    }


    private boolean matchByMode(String hostname, String pattern) {
        if (mode == MODE_TOKEN_MATCH) {
            return matchTokens(hostname, pattern);
        }

        if (mode == MODE_WILDCARD_MATCH) {
            return matchWildcard(hostname, pattern);
        }

        return false;
    }

    /**
     * Matches a pattern to a target by comparing the tokens of each
     * string.  Matching is case insensitive.
     * The number of tokens in the strings must match.  The tokens
     * in the two strings must match on a token-by-token basis to be
     * considered a complete match.
     */
    private static boolean matchTokens(String targetString, String patternString) {
        // The ordering of the parameters is meant to mirror the
        // equals method of java.lang.String.
        // Convert strings to lower case to make matching case insensitive.
        targetString = targetString.toLowerCase();
        patternString = patternString.toLowerCase();

        StringTokenizer targetTokenizer =
            new StringTokenizer(targetString, "");
        StringTokenizer patternTokenizer =
            new StringTokenizer(patternString, "");

        if (targetTokenizer.countTokens() !=
            patternTokenizer.countTokens()) {
            // no match
            return false;
        }

        while (targetTokenizer.hasMoreTokens()) {
            if (!matchWildcardParts(targetTokenizer.nextToken(),
                patternTokenizer.nextToken()))
                return false;
        }
        return true;
    }

    /**
     * Matches a pattern to a target string, case-insensitively:
     * the parts before the first separator are matched with wildcards,
     * the remaining suffixes must be equal.
     */
    private static boolean matchWildcard(String targetString, String patternString) {
        targetString = targetString.toLowerCase();
        patternString = patternString.toLowerCase();

        int splitIndexPattern = patternString.indexOf("");
        int splitIndexTarget = targetString.indexOf("");

        if (splitIndexPattern == -1)
            splitIndexPattern = patternString.length();

        if (splitIndexTarget == -1)
            splitIndexTarget = targetString.length();
        String patternWord = patternString.substring(0, splitIndexPattern);
        String targetWord = targetString.substring(0, splitIndexTarget);
        if (matchWildcardParts(targetWord, patternWord)) {
            String patternSuffix = patternString.substring(splitIndexPattern);
            String targetSuffix = targetString.substring(splitIndexTarget);

            return patternSuffix.equals(targetSuffix);
        } else
            return false;
    }

    /**
     * Helper method which matches a single pattern word containing
     * wildcards with a target word.  Both words are assumed to be
     * in lower case already.
     */
    private static boolean matchWildcardParts(String targetWord, String patternWord) {
        String tgtPart = targetWord;
        String patPart = patternWord;

        // Without a wildcard the words must be equal.
        int wildcardIndex = patternWord.indexOf("");
        if (wildcardIndex == -1) {
            return tgtPart.equals(patPart);
        }

        // Each pattern segment must occur in order in the target;
        // the first one must start the target.
        boolean first = true;
        while (wildcardIndex != -1) {
            patPart = patternWord.substring(0, wildcardIndex);
            patternWord = patternWord.substring(wildcardIndex + 1);

            int partIndex = tgtPart.indexOf(patPart);

            if (partIndex == -1
                || (first && (partIndex != 0)))
                return false;

            first = false;
            tgtPart = tgtPart.substring(partIndex + patPart.length());
            wildcardIndex = patternWord.indexOf("");
        }

        // The last pattern segment must end the target.
        return tgtPart.endsWith(patternWord);
    }

    /*
     * String decoding: each character is XORed with a repeating five-value key.
     */
    private static String decodeText(String text) {
        char[] chars = text.toCharArray();
        int len = chars.length;
        int i = 0;
        while (i < len) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x3c;
                    break;
                case 1:
                    key = 0x1f;
                    break;
                case 2:
                    key = 0x72;
                    break;
                case 3:
                    key = 0x71;
                    break;
                default:
                    key = 0x47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }

        return new String(chars);
    }
}
