/*
 * Runs when a job scheduled by PushLocal.addPush comes due. It reads the title, message and data
 * stored under PushLocal's keys and passes them to LocalPushBridge.notifyPush.
 */
package kr.ixralio.ssr;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PushLocalWorker extends Worker {
    private static final String TAG = "PushLocalWorker";

    public PushLocalWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        String title = inputData.getString(PushLocal.NOTIFICATION_TITLE_KEY);
        String msg = inputData.getString(PushLocal.NOTIFICATION_MSG_KEY);
        String data = inputData.getString(PushLocal.NOTIFICATION_DATA_KEY);

        // Uses the application context because the worker may run with no activity alive.
        boolean result = LocalPushBridge.notifyPush(getApplicationContext(), title, msg, data);

        // A false result, for example while the activity is in the foreground, ends the job as
        // failed. WorkManager does not retry a failure, so that push is dropped.
        if(!result){
            Log.d(TAG, "notify push failed : " + title);
            return Result.failure();
        }

        return Result.success();
    }
}
