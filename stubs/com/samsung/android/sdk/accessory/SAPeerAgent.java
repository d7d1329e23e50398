/*
 * Stand-in for the Samsung Accessory SDK (a device framework no registry serves): the watch's end of
 * a connection. A run plays the watch through it: it asks an agent to connect, delivers frames to
 * the agent's socket, reads the frames the socket sends, and ends the connection.
 */
package com.samsung.android.sdk.accessory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
    private final int maxAllowedDataSize;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private SASocket socket;

    public SAPeerAgent(int maxAllowedDataSize) {
        this.maxAllowedDataSize = maxAllowedDataSize;
    }

    public int getMaxAllowedDataSize() {
        return maxAllowedDataSize;
    }

    /** The watch asks the agent for a service connection. */
    public void requestConnection(SAAgentV2 agent) {
        agent.onServiceConnectionRequested(this);
    }

    /** The watch sends a frame on a channel to the connected socket. */
    public void deliver(int channelId, byte[] data) {
        socket.onReceive(channelId, data);
    }

    /** The next frame the phone sent, or null when none came within the time. */
    public byte[] take(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The connection ends for a reason code, as when the watch goes out of reach. */
    public void loseConnection(int reason) {
        SASocket lost = socket;
        lost.disconnect();
        lost.onServiceConnectionLost(reason);
    }

    void connected(SASocket socket) {
        this.socket = socket;
    }

    void receive(byte[] data) {
        received.add(data);
    }
}
