/*
 * Declares the one call a connection makes to authenticate with its proxy again.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;

/**
 * A connection that authenticates itself to a proxy again when its
 * connection is reopened.
 */
public interface AuthConnection {

    void probeAuthentication() throws IOException;
}
