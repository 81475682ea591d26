// Stand-in for the Samsung Accessory SDK, which no registry here serves: thrown where the device has
// no accessory framework.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
