/*
 * Reports whether the scheduler holds a pending job with the given id: a direct getPendingJob
 * lookup on API 24 and above, otherwise a linear scan of getAllPendingJobs that stops at the first
 * match.
 */
package net.valnoria.mobilecabinet.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Build;

class JobUtils {

    static boolean checkPendingJob(JobScheduler jobScheduler, int jobId) {
        boolean found;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24
            found = jobScheduler.getPendingJob(jobId) != null;
        }
        else {
            found = false;
            for (JobInfo pendingJob : jobScheduler.getAllPendingJobs()) {
                if (pendingJob.getId() == jobId) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

}
