package com.wise.net;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;

/**
 * A socket connection that carries frames of [int32 LE type][int32 LE length][payload].
 * Packets posted before the socket is up wait in a queue; a worker thread connects, calls
 * onConnected() and sends them in posting order. A reader thread hands each frame to
 * handleResponse. Failures go to handleException on those threads, never on the UI thread.
 */
public abstract class PacketConnection {
    /** handleException steps. */
    public static final int STEP_CONNECT = 1, STEP_SEND = 2, STEP_RECEIVE = 3;

    public static class PacketBuffer extends PacketEncoder {
        /** The backing array; valid from 0 to size(). */
        public byte[] getBuffer() {
            return buf;
        }
    }

    private final ArrayDeque<AbstractPacket> sendQueue = new ArrayDeque<AbstractPacket>();
    private final PacketBuffer sendBuf = new PacketBuffer();
    private final Object writeLock = new Object();
    private Thread worker;
    private volatile Socket socket;
    private OutputStream out;

    /** Where connect goes; read on every connect. */
    protected abstract InetSocketAddress getServerAddress();

    public abstract void handleResponse(int packetType, PacketDecoder decoder) throws IOException;

    public abstract void handleException(int step, Exception e);

    /** Called on the worker thread once the socket is up, before queued packets are sent. */
    public void onConnected() throws IOException {
    }

    public void postPacket(AbstractPacket packet) {
        synchronized (sendQueue) {
            sendQueue.add(packet);
            if (worker == null) {
                worker = new Thread(this::sendLoop, "packet-send");
                worker.setDaemon(true);
                worker.start();
            }
            sendQueue.notifyAll();
        }
    }

    private void sendLoop() {
        while (true) {
            AbstractPacket p;
            synchronized (sendQueue) {
                while (sendQueue.isEmpty()) {
                    try {
                        sendQueue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                p = sendQueue.poll();
            }
            int step = STEP_CONNECT;
            try {
                if (!isConnected()) {
                    connect();
                }
                step = STEP_SEND;
                sendBuf.reset();
                if (p.writeInto(sendBuf)) {
                    writePacket(sendBuf.getBuffer(), 0, sendBuf.size());
                }
            } catch (Exception e) {
                fail(socket, step, e);
            }
        }
    }

    private void connect() throws IOException {
        final Socket s = new Socket();
        s.connect(getServerAddress());
        synchronized (writeLock) {
            socket = s;
            out = s.getOutputStream();
        }
        Thread reader = new Thread(() -> readLoop(s), "packet-read");
        reader.setDaemon(true);
        reader.start();
        onConnected();
    }

    private void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            byte[] head = new byte[8];
            while (true) {
                in.readFully(head);
                PacketDecoder h = new PacketDecoder(head);
                int type = h.readInt_LE();
                byte[] payload = new byte[h.readInt_LE()];
                in.readFully(payload);
                handleResponse(type, new PacketDecoder(payload));
            }
        } catch (Exception e) {
            fail(s, STEP_RECEIVE, e);
        }
    }

    /** Closes s when it is still the connection, drops the queued packets and reports. */
    private void fail(Socket s, int step, Exception e) {
        synchronized (writeLock) {
            if (s != socket) {
                return; // closed on purpose
            }
            disconnect();
        }
        synchronized (sendQueue) {
            sendQueue.clear();
        }
        handleException(step, e);
    }

    /** Writes the bytes to the socket in one synchronized write. */
    public void writePacket(byte[] b, int off, int len) throws IOException {
        synchronized (writeLock) {
            if (out == null) {
                throw new IOException("not connected");
            }
            out.write(b, off, len);
            out.flush();
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public void disconnect() {
        synchronized (writeLock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            socket = null;
            out = null;
        }
    }

    public String getServerIP() {
        Socket s = socket;
        return s == null ? "" : s.getInetAddress().getHostAddress();
    }

    public String getClientIP() {
        Socket s = socket;
        return s == null ? "" : s.getLocalAddress().getHostAddress();
    }
}
