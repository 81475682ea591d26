/*
 * Runs as a WorkManager job that passes its input data and context to ForegroundStarter.start,
 * logging before and after, and reports success once that call returns.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SAForegroundWorker extends Worker {
    private static final String TAG = "[SA_SDK]" + SAForegroundWorker.class.getSimpleName();

    private Context context;

    public SAForegroundWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.i(TAG, "Start worker....");
        // Input data attached when the work request was enqueued is forwarded unchanged.
        ForegroundStarter.start(context, getInputData());
        Log.i(TAG, "End worker....");
        // Success is returned whenever start returns normally, so WorkManager will not retry this
        // work.
        return ListenableWorker.Result.success();
    }
}
