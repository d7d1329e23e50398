/*
 * Stand-in for the Samsung Accessory SDK (a device framework no registry serves): the agent that the
 * accessory framework creates. Accepting or requesting a connection makes a socket of the class given
 * to the constructor, connects it to the peer and answers onServiceConnectionResponse.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

public abstract class SAAgentV2 {
    public static final int PEER_AGENT_FOUND = 0;
    public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1;
    public static final int FINDPEER_SERVICE_NOT_FOUND = 2;

    private final Context context;
    private final Class<? extends SASocket> socketClass;

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        this.context = context;
        this.socketClass = socketClass;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public void onLowMemory() {
    }

    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void rejectServiceConnectionRequest(SAPeerAgent peerAgent) {
    }

    private void connect(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            socket = socketClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        socket.connect(peerAgent);
        onServiceConnectionResponse(peerAgent, socket, 0);
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected abstract void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode);
}
