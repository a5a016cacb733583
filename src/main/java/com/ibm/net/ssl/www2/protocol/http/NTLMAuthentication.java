package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Base64;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * NTLM authentication: a Type-1 message answers the bare challenge, a Type-3
 * message answers the server's Type-2 on the same (pinned) connection. The
 * messages come from jcifs. The connection's authContext holds the Type-1
 * message between the two steps.
 */
class NTLMAuthentication extends AuthenticationInfo {

    static final char NTLM_AUTH = 'N';

    /** Null: the credentials jcifs is configured with (anonymous when none). */
    private final PasswordAuthentication pw;

    NTLMAuthentication(boolean isProxy, String host, int port, PasswordAuthentication pw) {
        super(NTLM_AUTH, isProxy, host, port, "");
        this.pw = pw;
    }

    NTLMAuthentication(boolean isProxy, URL url, PasswordAuthentication pw) {
        super(NTLM_AUTH, isProxy, url, "");
        this.pw = pw;
    }

    /** Whether the NTLM messages (jcifs) are there. */
    static boolean isSupported() {
        try {
            Class.forName("jcifs.ntlmssp.Type3Message");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Nothing here turns NTLM off. */
    static boolean isEnabled() {
        return true;
    }

    /** Each message answers a challenge: none is sent unasked. */
    boolean supportsPreemptiveAuthorization() {
        return false;
    }

    String getHeaderValue(URL url, String method) {
        return null;
    }

    /**
     * Sets the answer to the challenge. False when the Type-2 is missing
     * after this connection sent a Type-1, or cannot be read.
     */
    boolean setHeaders(AuthenticatingHttpURLConnection conn, HeaderParser p, String raw) {
        boolean type2 = raw != null && raw.trim().indexOf(' ') > 0;
        if (!type2 && conn.authContext != null) {
            return false;
        }
        String value = answer(raw);
        if (value == null) {
            return false;
        }
        if (!type2) {
            conn.authContext = value;
        }
        conn.setHeaderInternal(getHeaderName(), value);
        return true;
    }

    /**
     * The header value answering a challenge: a Type-1 message for a bare
     * "NTLM", a Type-3 message for "NTLM &lt;Type-2&gt;"; null when the
     * Type-2 cannot be read.
     */
    String answer(String raw) {
        String t = raw == null ? "" : raw.trim();
        int sp = t.indexOf(' ');
        byte[] message;
        try {
            if (sp <= 0) {
                message = new Type1Message().toByteArray();
            } else {
                Type2Message type2 = new Type2Message(Base64.getDecoder().decode(t.substring(sp + 1).trim()));
                Type3Message type3;
                if (pw == null) {
                    type3 = new Type3Message(type2);
                } else {
                    String user = pw.getUserName();
                    String domain = "";
                    int bs = user.indexOf('\\');
                    if (bs >= 0) {
                        domain = user.substring(0, bs);
                        user = user.substring(bs + 1);
                    }
                    type3 = new Type3Message(type2, new String(pw.getPassword()), domain, user,
                            Type1Message.getDefaultWorkstation(), Type3Message.getDefaultFlags(type2));
                }
                message = type3.toByteArray();
            }
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        return "NTLM " + Base64.getEncoder().encodeToString(message);
    }
}
