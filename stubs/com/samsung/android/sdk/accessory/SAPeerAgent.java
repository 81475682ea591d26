// Stand-in for the Samsung Accessory SDK's peer agent, which no registry here serves: it plays the
// watch, which asks an agent for a connection, sends on its socket and collects the replies.
package com.samsung.android.sdk.accessory;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
    private final SAAuthenticationToken token;
    private final Map<Integer, BlockingQueue<byte[]>> received = new ConcurrentHashMap<>();
    private volatile SASocket socket;

    public SAPeerAgent(SAAuthenticationToken token) {
        this.token = token;
    }

    SAAuthenticationToken getAuthenticationToken() {
        return token;
    }

    public void requestServiceConnection(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    /** The socket that an accepted connection joined to this watch, or null. */
    public SASocket getSocket() {
        return socket;
    }

    public void send(int channelId, byte[] data) {
        socket.onReceive(channelId, data);
    }

    /** Waits up to timeoutMillis for the next bytes on the channel; null if none came. */
    public byte[] receive(int channelId, long timeoutMillis) throws InterruptedException {
        return channel(channelId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void disconnect(int reason) {
        SASocket lost = socket;
        socket = null;
        lost.lose(reason);
    }

    void join(SASocket joined) {
        socket = joined;
        joined.join(this);
    }

    void deliver(int channelId, byte[] data) {
        channel(channelId).add(data);
    }

    private BlockingQueue<byte[]> channel(int channelId) {
        return received.computeIfAbsent(channelId, id -> new LinkedBlockingQueue<>());
    }
}
