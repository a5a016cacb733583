/*
 * Checks the HTTP authentication schemes directly. Digest is checked against the RFC 2617 worked
 * example, and Basic for header building. Choosing among WWW-Authenticate challenges, the
 * path-based cache of server credentials and an NTLM exchange are checked too, the last with jcifs
 * messages on the server side.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.net.ssl.www2.protocol.https.HeaderMap;

import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Base64;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import org.junit.jupiter.api.Test;

/** Runs without AuthenticatingHttpURLConnection, whose static initialiser a blank stops. */
class AuthenticationTest {

    /**
     * Offers both auth and auth-int; the expected response below is only reached if qop=auth is
     * the one chosen.
     */
    private static final String RFC2617_CHALLENGE = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
            + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";

    private static DigestAuthentication mufasa() throws Exception {
        DigestAuthentication d = new DigestAuthentication(false, new URL("http://www.nowhere.org/dir/index.html"),
                "testrealm@host.com", "Digest", new PasswordAuthentication("Mufasa", "Circle Of Life".toCharArray()),
                new DigestAuthentication.Parameters());
        assertTrue(d.params.update(new HeaderParser(RFC2617_CHALLENGE)));
        // The response hash covers the client nonce, so fixing it to the example's value makes the
        // expected response reproducible.
        d.params.cnonce = "0a4f113b";
        return d;
    }

    @Test
    void digestResponseIsRfc2617Example() throws Exception {
        String h = mufasa().getHeaderValue(new URL("http://www.nowhere.org/dir/index.html"), "GET");
        // The hash covers user, password, realm, method, URI, nonce, nc, cnonce and qop, so a
        // change in any of them breaks this match.
        assertTrue(h.contains("response=\"6629fae49393a05397450978507c4ef1\""), h);
        // The first request on a nonce carries count 1, and opaque is echoed unchanged.
        assertTrue(h.contains("nc=00000001") && h.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""), h);
    }

    @Test
    void digestStaleChallengeAndRspauth() throws Exception {
        DigestAuthentication d = mufasa();
        URL url = new URL("http://www.nowhere.org/dir/index.html");
        // One request is made first, so the nonce count has advanced before the new nonce arrives.
        d.getHeaderValue(url, "GET");
        assertTrue(!d.isAuthorizationStale("Digest realm=\"testrealm@host.com\", nonce=\"n2\""));
        // With stale=true the challenge counts as stale, and the parameters then hold nonce n2, as
        // the next header shows.
        assertTrue(d.isAuthorizationStale("Digest realm=\"testrealm@host.com\", nonce=\"n2\", qop=auth, stale=true"));
        String h = d.getHeaderValue(url, "GET");
        // The count restarts at 1 under the new nonce.
        assertTrue(h.contains("nonce=\"n2\"") && h.contains("nc=00000001"), h);
        // An rspauth of 00 does not match the expected server digest, so checkResponse throws.
        assertThrows(ProtocolException.class, () -> d.checkResponse("rspauth=\"00\", qop=auth", "GET", url));
    }

    @Test
    void basicHeaderValue() throws Exception {
        // true makes this a proxy credential, hence the Proxy-Authorization name.
        BasicAuthentication b = new BasicAuthentication(true, "proxy", 8080, "r",
                new PasswordAuthentication("Aladdin", "open sesame".toCharArray()));
        assertEquals("Proxy-Authorization", b.getHeaderName());
        // The URL and method may be null for Basic, whose value depends only on the credentials.
        assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", b.getHeaderValue(null, null));
    }

    @Test
    void headerPrefersDigestOverBasic() {
        HeaderMap m = new HeaderMap();
        // The null key marks the status line, placed ahead of the headers as HeaderMap keeps it.
        m.add(null, "HTTP/1.1 401 Unauthorized");
        m.add("WWW-Authenticate", "Basic realm=\"a\"");
        m.add("WWW-Authenticate", "Digest realm=\"b\", nonce=\"n\"");
        AuthenticationHeader h = new AuthenticationHeader("WWW-Authenticate", m);
        // Digest is chosen although Basic comes first, and the parser holds the Digest realm.
        assertEquals("Digest", h.scheme());
        assertEquals("b", h.headerParser().findValue("realm"));

        m.reset();
        // All three schemes share one value; the comma inside the quoted realm must not split it.
        m.add("WWW-Authenticate", "Basic realm=\"a, b\", Digest realm=\"c\", nonce=\"n\", NTLM");
        h = new AuthenticationHeader("WWW-Authenticate", m);
        // Only the Digest part is kept with its own parameters, ending before NTLM.
        assertEquals("Digest realm=\"c\", nonce=\"n\"", h.raw());
    }

    @Test
    void cacheFindsServerAuthBelowCachedPath() throws Exception {
        BasicAuthentication b = new BasicAuthentication(false, new URL("http://h/a/index.html"), "r", "eDp5");
        b.addToCache();
        try {
            // The explicit default port 80 matches the URL without a port, and any path under /a
            // is found.
            assertSame(b, AuthenticationInfo.getServerAuth(new URL("http://h:80/a/b/c.html")));
            assertNull(AuthenticationInfo.getServerAuth(new URL("http://h/b/c.html")));
            // findServerAuth ignores the path and matches host, realm and scheme letter: B finds
            // the Basic entry, D does not.
            assertSame(b, AuthenticationInfo.findServerAuth(new URL("http://h/x"), "r", 'B'));
            assertNull(AuthenticationInfo.findServerAuth(new URL("http://h/x"), "r", 'D'));
        } finally {
            // The cache is shared through static lookups, so the entry is removed even if an
            // assertion fails; the last check confirms the removal.
            b.removeFromCache();
        }
        assertNull(AuthenticationInfo.getServerAuth(new URL("http://h/a/b/c.html")));
    }

    @Test
    void ntlmType1ThenType3() throws Exception {
        NTLMAuthentication n = new NTLMAuthentication(false, new URL("http://h/"),
                new PasswordAuthentication("DOM\\user", "pw".toCharArray()));
        // The first answer is a Type 1 message; substring(5) drops the scheme name and the space
        // before the Base64.
        String type1 = n.answer("NTLM");
        Type1Message t1 = new Type1Message(Base64.getDecoder().decode(type1.substring(5)));
        // Type 2 challenge built from that Type 1 with an 8-byte challenge and domain DOM.
        Type2Message t2 = new Type2Message(t1, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "DOM");
        String type3 = n.answer("NTLM " + Base64.getEncoder().encodeToString(t2.toByteArray()));
        Type3Message t3 = new Type3Message(Base64.getDecoder().decode(type3.substring(5)));
        assertEquals("user", t3.getUser());
        assertEquals("DOM", t3.getDomain());
        assertTrue(t3.getNTResponse().length > 0);
        // A challenge that cannot be decoded gives null, not an exception.
        assertNull(n.answer("NTLM !!"));
    }
}
