package com.wise.net;

import java.io.IOException;

/**
 * A packet waiting in a PacketConnection's send queue. It writes itself when its turn comes.
 */
public abstract class AbstractPacket {
    public AbstractPacket() {
    }

    /**
     * Writes the packet into the encoder. Returns true when the encoder's bytes are to be sent.
     */
    public abstract boolean writeInto(PacketEncoder encoder) throws IOException;
}
