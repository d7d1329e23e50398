/*
 * Stand-in for the Samsung Accessory SDK (a device framework no registry serves): one connection to
 * a peer. send hands the frame to the peer; the peer delivers frames to onReceive and ends the
 * connection through onServiceConnectionLost.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    private SAPeerAgent peer;
    private volatile boolean connected = false;

    protected SASocket(String name) {
    }

    public void send(int channelId, byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("socket is not connected");
        }
        peer.receive(data);
    }

    public boolean isConnected() {
        return connected;
    }

    public SAPeerAgent getConnectedPeerAgent() {
        return connected ? peer : null;
    }

    public void close() {
        connected = false;
    }

    void connect(SAPeerAgent peerAgent) {
        peer = peerAgent;
        connected = true;
        peerAgent.connected(this);
    }

    void disconnect() {
        connected = false;
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    protected abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
