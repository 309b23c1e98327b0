/*
 * Schedules and runs a single job, id 0, that does sync, widget update and alarm scheduling on a
 * background thread while the screen is on. scheduleJob picks a delay from the screen state,
 * whether widgets exist and the current second, then cancels any pending job 0 and schedules a
 * fresh one. With the screen off, onStartJob does no work and only calls scheduleJob again, which
 * gives the 15-minute delay. onStopJob also reschedules. Every entry point does nothing below
 * Android M.
 */
package com.quaveren.weather.pocketweather.notifications;

import app.ads.SettingsStore;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.quaveren.weather.pocketweather.widgets.AppWidget;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class JobSchedulerService extends JobService {

    /**
     * Cancels job id 0, the only id this class schedules. Does nothing below Android M or when the
     * scheduler service is unavailable.
     */
    public static void cancelJob(Context context) {
        Log.d("weatherLogJSS", "JobScheduler " + "cancelJob");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler != null) {
                jobScheduler.cancel(0);
            }
        }
    }

    public static void scheduleJob(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Log.d("weatherLogJSS", "JobScheduler " + "scheduleJob");

        try {
            ComponentName componentName = new ComponentName(context, JobSchedulerService.class);
            JobInfo.Builder jobInfo = new JobInfo.Builder(0, componentName);
            int secondsDelay = 0;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // With the screen off, the delay is 900 seconds whether or not widgets exist.
            if (powerManager != null && !powerManager.isInteractive()) {
                if (AppWidget.hasAppOrImageWidgets(context)) {
                    secondsDelay = 15 * 60; // 15 mins if screen off
                } else {
                    secondsDelay = 15 * 60; // 15 mins if screen off
                }
            } else {
                // curSecond is the second within the current minute, 0 to 59. At 12:00:20,
                // curSecond is 20, so with a widget the delay is 41 s and the job lands at
                // 12:01:01; without one it is 101 s and lands at 12:02:01.
                int curSecond = (int) (System.currentTimeMillis() / 1000) % 60;
                if (AppWidget.hasAppOrImageWidgets(context)) {
                    secondsDelay = 61 - curSecond; // next minute if widget
                } else {
                    secondsDelay = 121 - curSecond; // the minute after next if no widget
                }
            }
            // Converts seconds to the milliseconds the builder expects, e.g. 41 becomes 41000 and
            // 900 becomes 900000.
            secondsDelay *= 1000;
            jobInfo.setMinimumLatency(secondsDelay);
            // Latency and deadline are the same value, so the job is due at that exact delay
            // rather than within a window.
            jobInfo.setOverrideDeadline(secondsDelay);
            jobInfo.setRequiresDeviceIdle(false);
            jobInfo.setRequiresCharging(false);
            // Linear backoff, with a 16 minute step.
            jobInfo.setBackoffCriteria(TimeUnit.MINUTES.toMillis(16), JobInfo.BACKOFF_POLICY_LINEAR);
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler != null) {
                // Cancelling first drops any pending job 0, so the new schedule replaces it.
                jobScheduler.cancel(0);
                int resultCode = jobScheduler.schedule(jobInfo.build());
                if (resultCode != JobScheduler.RESULT_SUCCESS) {
                    Log.e("weatherLogJSS", "JobScheduling error !!!");
                }
            }
        } catch (Exception e) {
            // Any setup failure is logged and swallowed, so callers never learn that scheduling
            // failed.
            Log.e("weatherLogJSS", "JSS85 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d("weatherLogJSS", "JobScheduler " + "onStartJob");
        PowerManager powerManager = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
        // Screen off: no work runs. The job is only rescheduled.
        if (powerManager != null && !powerManager.isInteractive()) {
            scheduleJob(getApplicationContext());
        } else { // if display on
            // The work runs on its own thread, and returning true below tells the scheduler the
            // job keeps running until jobFinished is called.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Context context = getApplicationContext();
                        Log.d("weatherLogJSS", "JobScheduler " + "iteration");
                        // When info notifications are on, runSyncIfEnabled runs before the
                        // unconditional runSync.
                        if (SettingsStore.isInfoNotification(context))
                            EventReceiver.runSyncIfEnabled(context);
                        EventReceiver.runSync(context);
                        EventReceiver.runWidgetUpdate(context);
                        // false means the job finished and asks for no retry. scheduleAlarms runs
                        // after the job is reported finished. If an earlier step throws,
                        // jobFinished is not reached.
                        jobFinished(jobParameters, false);
                        EventReceiver.scheduleAlarms(context);

                    } catch (Exception e) {
                        Log.e("weatherLogJSS", "JSS65 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                    }
                }
            });
            thread.start();
        }
        return true;
    }

    /**
     * Reschedules a fresh job 0 and returns false, so the system does not retry the stopped job
     * under the backoff rule.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d("weatherLogJSS", "JobScheduler " + "onStopJob");
        try {
            scheduleJob(getApplicationContext());
        } catch (Exception e) {
            Log.e("weatherLogJSS", "onStopJob: " + e.getMessage());
        }
        return false;
    }
}
