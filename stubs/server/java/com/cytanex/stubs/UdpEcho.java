package com.cytanex.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Stand-in for the PushApp host's UDP echo used by the connection test (CtrlPingClient): every
 * datagram goes back unchanged to its sender, on each port of the range.
 */
public class UdpEcho {

    public static void start(InetAddress ip, int firstPort, int lastPort) throws SocketException {
        for (int port = firstPort; port <= lastPort; port++) {
            final DatagramSocket socket = new DatagramSocket(port, ip);
            Thread t = new Thread(() -> {
                byte[] buf = new byte[2048];
                while (true) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        socket.receive(p);
                        socket.send(new DatagramPacket(p.getData(), p.getLength(), p.getAddress(), p.getPort()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "udp-echo-" + port);
            t.start();
        }
    }
}
