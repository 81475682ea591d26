// Stand-in for the Samsung Accessory SDK's agent, which no registry here serves: it plays the
// accessory framework's part between a watch (SAPeerAgent) and the app's service, in the same order.
package com.samsung.android.sdk.accessory;

import android.app.Service;

public abstract class SAAgent extends Service {
    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

    protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    /**
     * Answers at once, error 0, with the watch's own token, unlike the SDK's framework-driven
     * answer.
     */
    protected void authenticatePeerAgent(SAPeerAgent peerAgent) {
        onAuthenticationResponse(peerAgent, peerAgent.getAuthenticationToken(), 0);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            // The socket class is an inner class of the agent: its outer instance is this agent.
            socket = socketClass.getDeclaredConstructor(socketClass.getEnclosingClass()).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        peerAgent.join(socket);
        onServiceConnectionResponse(peerAgent, socket, 0);
    }
}
