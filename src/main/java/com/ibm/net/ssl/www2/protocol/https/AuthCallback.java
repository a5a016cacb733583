package com.ibm.net.ssl.www2.protocol.https;

import java.net.URL;

/**
 * Supplies credentials for a server or proxy that asks for them, when no
 * cached ones or Authenticator's apply. Installed with
 * AuthenticatingHttpURLConnection.setAuthCallback.
 */
public interface AuthCallback {

    /** Whether this callback can answer a challenge of the scheme. */
    boolean handlesScheme(String scheme);

    /**
     * The credentials for the URL (the proxy's, for a proxy), encoded as
     * they follow "Basic " in the header: the base64 of user:password; null
     * to decline.
     */
    String getAuthorization(URL url, String scheme, String realm);
}
