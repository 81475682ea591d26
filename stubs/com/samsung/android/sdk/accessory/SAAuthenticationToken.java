// Stand-in for the Samsung Accessory SDK, which no registry here serves: the token that a watch
// authenticates with.
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
    private final int type;
    private final byte[] key;

    public SAAuthenticationToken(int type, byte[] key) {
        this.type = type;
        this.key = key;
    }

    public int getAuthenticationType() {
        return type;
    }

    public byte[] getKey() {
        return key;
    }
}
