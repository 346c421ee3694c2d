/*
 * Runs a PacketConnection subclass against a real ServerSocket on the loopback address and records
 * every callback as a string in a blocking queue. The test thread reads raw bytes from the
 * accepted peer socket and waits on that queue, so it checks both what went over the wire and the
 * order of the callbacks. One test walks the whole life of the connection: queued packets before
 * connecting, an incoming frame, a dropped peer, a reconnect on the next post, and a refused
 * connect after disconnect.
 */
package com.wise.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The connection against a plain in-test peer on 127.0.0.1. */
public class PacketConnectionTest {
    /**
     * Callbacks run on the connection's own threads; the queue hands them to the test thread,
     * which waits on them with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Captured while the test object is built on the JUnit thread, so handleException can tell
     * whether it was called on that thread.
     */
    private final Thread testThread = Thread.currentThread();

    private class Conn extends PacketConnection {
        final InetSocketAddress address;

        Conn(int port) {
            address = new InetSocketAddress("127.0.0.1", port);
        }

        @Override
        protected InetSocketAddress getServerAddress() {
            return address;
        }

        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void handleResponse(int type, PacketDecoder d) throws IOException {
            // Reads every byte the decoder still has, so the event shows the frame's whole
            // payload.
            events.add("response " + type + " " + d.readByteString(d.maxAvailable()));
        }

        @Override
        public void handleException(int step, Exception e) {
            // The suffix is added only on the test thread; the expected events never carry it, so
            // the test requires failures to be reported from another thread.
            events.add("failed " + step + (Thread.currentThread() == testThread ? " on the test thread" : ""));
        }
    }

    /**
     * Records the call before writing, so the events show that writeInto ran even for a packet
     * that returns false and is not sent.
     */
    private AbstractPacket packet(final String s, final boolean send) {
        return new AbstractPacket() {
            @Override
            public boolean writeInto(PacketEncoder encoder) throws IOException {
                events.add("write " + s);
                encoder.writeBytes(s);
                return send;
            }
        };
    }

    private String next() throws InterruptedException {
        // Returns null after 10 seconds, so a missing event fails the next assertEquals instead of
        // hanging the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    private static String read(Socket s, int n) throws IOException {
        byte[] b = new byte[n];
        // readFully blocks until exactly n bytes have arrived, or throws if the stream ends first.
        new DataInputStream(s.getInputStream()).readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void queuedPacketsGoOutInOrderAfterConnectAndFailuresAreReported() throws Exception {
        // Port 0 picks a free port; the server binds to loopback only, with a backlog of 5.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Conn c = new Conn(server.getLocalPort());
        // posted before the socket is up: connect, onConnected, then the queue in order;
        // a packet whose writeInto says false is not sent
        c.postPacket(packet("A", true));
        c.postPacket(packet("B", false));
        c.postPacket(packet("C", true));
        Socket peer = server.accept();
        // B's writeInto ran but returned false, so only A and C reached the peer, in the order
        // they were posted.
        assertEquals("AC", read(peer, 2));
        assertEquals("connected", next());
        assertEquals("write A", next());
        assertEquals("write B", next());
        assertEquals("write C", next());

        // a frame reaches handleResponse with a decoder bounded to its payload
        OutputStream out = peer.getOutputStream();
        // 11 bytes: the int 7, which arrives as the type, the int 3, which is the payload length,
        // then the 3 payload bytes.
        out.write(ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).putInt(7).putInt(3)
                .put("xyz".getBytes(StandardCharsets.ISO_8859_1)).array());
        assertEquals("response 7 xyz", next());

        // the peer drops the connection: handleException on the reader thread
        peer.close();
        // Closing the peer ends the read, which is reported as step 3.
        assertEquals("failed 3", next());
        assertFalse(c.isConnected());

        // the next packet connects again
        c.postPacket(packet("D", true));
        // Posting after the failure made a new connection, so the server accepts a second socket.
        peer = server.accept();
        assertEquals("D", read(peer, 1));
        assertEquals("connected", next());
        assertEquals("write D", next());

        // closing on purpose is not a failure; a refused connect is step 1
        c.disconnect();
        peer.close();
        // With the server closed, the next connect attempt is refused.
        server.close();
        c.postPacket(packet("E", true));
        assertEquals("failed 1", next());
        // 300 ms of silence show that disconnect raised no failure and that E's writeInto never
        // ran.
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
    }
}
