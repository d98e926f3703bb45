/*
 * Sends one datagram to a KDC and waits for one reply, on a socket connected to that host and
 * port.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * A UDP exchange with a KDC: one datagram out, one back.
 */
public class UDPClient {
    private final DatagramSocket socket;

    public UDPClient(String host, int port, int timeout) throws IOException {
        socket = new DatagramSocket();
        // Connecting fixes the peer, so send needs no address and datagrams from other addresses
        // are not received.
        socket.connect(new InetSocketAddress(host, port));
        socket.setSoTimeout(timeout);
    }

    public void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length));
    }

    public byte[] receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        socket.receive(packet);
        // The 65536-byte buffer holds any UDP payload; copyOf trims it to the bytes actually
        // received.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    public void close() {
        socket.close();
    }
}
