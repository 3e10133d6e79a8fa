/*
 * Downloads a calendar document in the background when a broadcast asks for it, saves it as
 * calendar.xml in private storage and resets the app's next reminder. Work arrives through
 * enqueueWork with a fixed job id, and onHandleWork runs the download on an AsyncTask but blocks
 * until it ends, so the job stays active for the whole transfer. An empty or malformed download
 * schedules another attempt 5 seconds later through FcmService while the retry count is above
 * zero.
 */
package org.telvonia.f1readerapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import java.io.FileOutputStream;
import java.io.IOException;

public class CalendarJobIntentService extends JobIntentService {

    /**
     * JobIntentService needs one constant id per service class; every enqueueWork call here uses
     * it.
     */
    static final int JOB_ID = 1000;

    /**
     * Built on the main thread, where the system constructs services, so toast posts run there
     * rather than on the job's worker thread.
     */
    final Handler mHandler = new Handler();

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, CalendarJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            String type = F1Reader.getBundleString(extras, "type", "");
            // Only "updateCal" requests with an action other than "silent" do work; a missing
            // action defaults to "silent" and is ignored.
            if (type.equals("updateCal")) {
                String action = F1Reader.getBundleString(extras, "action", "silent");
                if (!action.equals("silent")) {
                    String updateSpanStr = F1Reader.getBundleString(extras, "updateSpan", "0");
                    // Value is only validated, not used
                    Integer.parseInt(updateSpanStr);
                    String appVersionStr = F1Reader.getBundleString(extras, "appVersion", "0");
                    // As with updateSpan, a non-numeric value throws NumberFormatException here,
                    // before any download starts.
                    int appVersion = Integer.parseInt(appVersionStr);
                    String retryStr = F1Reader.getBundleString(extras, "retry", "3");
                    // The count is lowered before use: the default "3" gives 2, and "1" gives 0,
                    // which schedules no further attempt.
                    int retry = Integer.parseInt(retryStr) - 1;
                    Context context = this;
                    // The download runs only when appVersion is 0, which is also the value when
                    // the extra is missing, or at least 197.
                    if (appVersion >= 197 || appVersion == 0) {
                        AsyncTask<Void, Void, String> loadData = new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... args) {
                                String data = "";
                                String received = "";
                                try {
                                    received = Utils.loadFromNetwork("http://feeds.example/freerss/xml");
                                    // Only a complete <cal>...</cal> document overwrites
                                    // calendar.xml and resets the next reminder.
                                    // A failed write leaves data empty, so a retry is scheduled.
                                    if (received.startsWith("<cal>") && received.endsWith("</cal>")) {
                                        try (FileOutputStream outputStream = context.openFileOutput("calendar.xml", Context.MODE_PRIVATE)) {
                                            outputStream.write(received.getBytes());
                                            F1Reader application = (F1Reader) context.getApplicationContext();
                                            application.setNextReminder(null, true);
                                            data = received;
                                        } catch (Exception e) {
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // loadFromNetwork threw before assigning, so received is still
                                    // empty, data stays empty and the retry check below applies.
                                    data = received;
                                    Log.i("F1Reader", context.getString(R.string.connection_error));
                                }
                                if (data.isEmpty() && retry > 0) {
                                    long retryTime = System.currentTimeMillis() + 5000;
                                    // The lowered retry count is handed on for the next attempt,
                                    // scheduled 5000 ms from now.
                                    FcmService.setCalendarUpdate(context, retryTime, retry);
                                }
                                return data;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                this.cancel(true);
                            }
                        };
                        // The job lasts until the download is done, so its wake lock is held
                        // that long.
                        try {
                            loadData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Shows a short toast on the main thread
    void toast(final CharSequence text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CalendarJobIntentService.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
