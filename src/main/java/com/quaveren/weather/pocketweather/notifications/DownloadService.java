/*
 * Job service that refreshes all forecast locations on API 23 and up. scheduleJob registers a
 * one-shot job with id 3, run about 180 minutes later, unless one is already pending. onStartJob
 * starts the refresh and reports through jobFinished, and cancelJob drops the job. The job is not
 * periodic, so further runs depend on callers such as EventReceiver.scheduleAlarms calling
 * scheduleJob again.
 */
package com.quaveren.weather.pocketweather.notifications;

import app.weather.ForecastLocation;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DownloadService extends JobService {

	public static void scheduleJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("quaveRenCodeDS", "DownloadService scheduleJob");
            try {
                JobScheduler js = context.getSystemService(JobScheduler.class);
                if (js != null) {
                    final List<JobInfo> jobs = js.getAllPendingJobs();
                    boolean jobExist = false;
                    for (JobInfo jobInfo : jobs) {
                        // scheduleJob and cancelJob both use id 3 as this job's key. The early
                        // return below keeps a pending job's remaining delay instead of restarting
                        // the wait on each call.
                        if (jobInfo.getId() == 3) {
                            jobExist = true;
                            break;
                        }
                    }
                    if (jobExist) {
                        return;
                    }

                    js.cancel(3);
                    Log.d("quaveRenCodeDS", "DownloadService scheduleJob setup");

                    ComponentName componentName = new ComponentName(context, DownloadService.class);
                    JobInfo.Builder builder = new JobInfo.Builder(3, componentName);
                    // Minimum latency and override deadline are equal (180 minutes = 10,800,000
                    // ms), so the job cannot start earlier and is forced at that point even when
                    // the network constraint is unmet.
                    long latencyAndDeadline = TimeUnit.MINUTES.toMillis(180);
                    builder.setMinimumLatency(latencyAndDeadline);
                    builder.setOverrideDeadline(latencyAndDeadline);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    builder.setRequiresDeviceIdle(false);
                    builder.setRequiresCharging(false);
                    builder.setPersisted(true);
                    // Linear backoff after jobFinished(params, true): retries wait about 15, 30,
                    // 45 minutes and so on.
                    builder.setBackoffCriteria(TimeUnit.MINUTES.toMillis(15), JobInfo.BACKOFF_POLICY_LINEAR);

                    if (js.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS) {
                        Log.e("quaveRenCodeDS", "JobScheduling error !!!");
                    }
                }
            } catch (Exception ex) {
                Log.e("quaveRenCodeDS", "DS85 " + ex.getMessage() + " " + Arrays.toString(ex.getStackTrace()));
            }
        }
    }

	@Override
	public boolean onStartJob(final JobParameters params) {
        try {
            Log.d("quaveRenCodeDS", "DownloadService onStartJob");

            ForecastLocation.refreshAll(getApplicationContext(), new ForecastLocation.LoadListener() {
                @Override
                public void onError() {
                    jobFinished(params, true);
                }

                @Override
                public void onComplete() {
                    jobFinished(params, false);
                }
            });

        } catch (Exception e) {
            Log.e("quaveRenCodeDS", "DS35 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }

        // true tells the scheduler the work continues asynchronously; the listener ends it, asking
        // for a retry with backoff only on error.
        return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Log.d("quaveRenCodeDS", "DownloadService onStopJob");
        // true asks the scheduler to reschedule the job when it is stopped before jobFinished.
        return true;
	}
	
	public static void cancelJob(Context context) {
        try {
            Log.d("quaveRenCodeDS", "DownloadService cancelJob");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                JobScheduler js = context.getSystemService(JobScheduler.class);
                if (js != null) {
                    js.cancel(3);
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeDS", "DS94: " + e.getMessage());
        }
    }

}
