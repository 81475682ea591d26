// Stand-in for the Samsung Accessory SDK, which no registry here serves: the device has the accessory
// framework when the package that it names is installed.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    private static final String FRAMEWORK_PACKAGE = "com.samsung.accessory";

    public void initialize(Context context) throws SsdkUnsupportedException {
        try {
            context.getPackageManager().getPackageInfo(FRAMEWORK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new SsdkUnsupportedException(FRAMEWORK_PACKAGE + " is not installed");
        }
    }
}
