// Stand-in for the Samsung Accessory SDK's starter, which no registry here serves: it starts in the
// foreground the agent service whose class the work's input data names.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.Intent;

import androidx.work.Data;

public class ForegroundStarter {
    public static final String AGENT = "agent";

    static void start(Context context, Data data) {
        context.startForegroundService(new Intent().setClassName(context, data.getString(AGENT)));
    }
}
