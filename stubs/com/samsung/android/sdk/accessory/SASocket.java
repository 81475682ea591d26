// Stand-in for the Samsung Accessory SDK's socket, which no registry here serves: it carries bytes
// between the app and the watch (SAPeerAgent) that it is joined to.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    private volatile SAPeerAgent peer;

    protected SASocket(String name) {
    }

    public void send(int channelId, byte[] data) throws IOException {
        SAPeerAgent watch = peer;
        if (watch == null) throw new IOException("connection lost");
        watch.deliver(channelId, data);
    }

    void join(SAPeerAgent watch) {
        peer = watch;
    }

    void lose(int reason) {
        peer = null;
        onServiceConnectionLost(reason);
    }

    public abstract void onError(int channelId, String errorString, int error);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
