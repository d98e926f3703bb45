/*
 * Opens one TCP socket to a KDC host and port, then sends and receives length-framed messages on
 * it until close.
 */
package com.ibm.security.krb5.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to a KDC; each message is framed by a four-byte
 * big-endian length (RFC 4120 7.2.2).
 */
public class TCPClient {
    private final Socket socket;

    public TCPClient(String host, int port, int timeout) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        // The same timeout in milliseconds bounds the connect and each later blocking read.
        socket.setSoTimeout(timeout);
    }

    public void send(byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    public byte[] receive() throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readInt();
        // Lengths below zero or above 1048576 bytes are refused before the buffer is allocated.
        if (length < 0 || length > 1 << 20) {
            throw new IOException("Bad KDC reply length " + length);
        }
        byte[] data = new byte[length];
        // readFully waits until all length bytes arrive, or throws EOFException if the stream ends
        // first.
        in.readFully(data);
        return data;
    }

    public void close() throws IOException {
        socket.close();
    }
}
