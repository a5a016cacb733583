package com.ibm.net.ssl.www2.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

/**
 * A client connected to a server by a socket, with the stream a request is
 * printed to and the stream the response is read from.
 */
public class NetworkClient {

    /** Charset of the request line and header octets. */
    protected static String encoding = "ISO-8859-1";

    protected Socket socket;

    protected PrintStream printStream;

    protected InputStream inputStream;

    /** Connects to the server and opens the request stream. */
    public void openServer(String server, int port) throws IOException, UnknownHostException {
        socket = openSocket(server, port);
        printStream = new PrintStream(new BufferedOutputStream(socket.getOutputStream()),
                false, Charset.forName(encoding));
    }

    protected Socket openSocket(String server, int port) throws IOException {
        return new Socket(server, port);
    }
}
