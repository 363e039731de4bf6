/*
 * JobScheduler entry point for the same worker jobs, with static helpers that schedule each job
 * id. schedule builds a persisted job that needs any network, then delays it or makes it periodic
 * depending on its type. When the system runs a job, onStartJob hands the id to a WorkerManager
 * and keeps the JobParameters until the worker reports back. At that point jobFinished is called
 * with the worker's reschedule flag. onStopJob cancels the worker and returns the cancel result as
 * the reschedule request.
 */
package net.valnoria.mobilecabinet.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.preferences.Keys;

public class WorkerJobService extends JobService implements WorkerCallback {
	/**
	 * One manager per service instance. Job ids double as worker ids, so a second start of a job
	 * that is still running is refused.
	 */
	private WorkerManager mWorkerManager = new WorkerManager();
	/** The parameters of each running job, by job id: several job types can run at once. */
	private final Map<Integer, JobParameters> mRunningParams = new ConcurrentHashMap<>();

	static public void scheduleHotspotJob(Context pContext, boolean pIntervalChanged) {
		schedule(pContext, WorkerManager.JOB_HOTSPOT, pIntervalChanged);
	}

	static public void scheduleStatsSendJob(Context pContext, boolean pIntervalChanged) {
		schedule(pContext, WorkerManager.JOB_STATS_SEND, pIntervalChanged);
	}

	static public void schedulePreferenceSyncJob(Context pContext) {
		schedule(pContext, WorkerManager.JOB_PREFERENCE_SYNC, false);
	}

	static public void scheduleFCMTokenSendJob(Context pContext) {
		schedule(pContext, WorkerManager.JOB_SEND_FCM_TOKEN, false);
	}

	static public void scheduleDesiredLocationSendJob(Context pContext) {
		schedule(pContext, WorkerManager.JOB_SEND_DESIRED_LOCATION, false);
	}

	static public void scheduleAccessPointsSendJob(Context pContext) {
		schedule(pContext, WorkerManager.JOB_SEND_ACCESS_POINTS, false);
	}

	static public void scheduleFeedbackSendJob(Context pContext) {
		// Feedback and the two diagnostic uploads pass true, which skips the pending check, so
		// each call schedules again and replaces any pending job with that id.
		schedule(pContext, WorkerManager.JOB_SEND_FEEDBACK, true);
	}

	static public void scheduleNetworkDiagnosticInfoSendJob(Context pContext) {
		schedule(pContext, WorkerManager.JOB_SEND_NETWORK_DIAG_INFO, true);
	}

	static public void scheduleNetworkTestInfoSendJob(Context pContext) {
		schedule(pContext, WorkerManager.JOB_SEND_NETWORK_TEST_INFO, true);
	}

	private static void schedule(Context pContext, int pJobId, boolean pIntervalChanged) {
		final JobScheduler jobScheduler = (JobScheduler) pContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (null == jobScheduler)
			return;
		// Turning auto-login off both cancels a pending hotspot job and blocks new ones.
		if (WorkerManager.JOB_HOTSPOT == pJobId && !Keys.isHotspotAutoLoginEnabled(pContext)) {
			jobScheduler.cancel(WorkerManager.JOB_HOTSPOT);
			return; // хэндлер горячей точки можно отключить в настройках
		}
		// Without a changed interval, a job that JobUtils reports as pending is left alone and
		// keeps its timing.
		if (!pIntervalChanged && JobUtils.checkPendingJob(jobScheduler, pJobId)) {
			return;
		}
		final ComponentName component = new ComponentName(pContext, WorkerJobService.class);
		final JobInfo.Builder jobBuilder = new JobInfo.Builder(pJobId, component);
		jobBuilder.setPersisted(true); // позволяет не потерять задание после перезагрузки устройства
		jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		switch (pJobId) {
			case WorkerManager.JOB_HOTSPOT:
				jobBuilder.setMinimumLatency(15L * 1000L); // хэндлер горячей точки станет работать с задержкой 15с
				break;

			case WorkerManager.JOB_STATS_SEND:
				// 15 minutes is also the smallest period JobScheduler accepts.
				jobBuilder.setPeriodic(StatsSendWorker.STATS_SEND_PERIOD_MILLIS);
				break;

			default:
				// All other jobs wait at least 2 s.
				jobBuilder.setMinimumLatency(2 * 1000L);
				break;
		}
		try {
			jobScheduler.schedule(jobBuilder.build());
		} catch (IllegalArgumentException e) {
			Log.e(Logging.TAG, "Job schedule exception: " + e.getMessage());
		}
	}

	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		// Stored before the worker starts, because a worker thread can call onWorkerJobFinished
		// before startWorker returns.
		mRunningParams.put(jobParameters.getJobId(), jobParameters);
		// These jobs run only with a network (NETWORK_TYPE_ANY), so the flag is set without
		// checking.
		mWorkerManager.setHaveInternetConnection(true);
		// false tells the system the job is already done and no worker was kept; true keeps the
		// job open until jobFinished.
		return mWorkerManager.startWorker(this, jobParameters.getJobId());
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// The result is the reschedule request: PreferenceSyncWorker and SendingQueueWorker return
		// true, StatsSendWorker false, and an id not in the manager false.
		return mWorkerManager.stopWorker(jobParameters.getJobId());
	}

	@Override
	public void onWorkerJobFinished(int pJobId, boolean pReschedule) {
		mWorkerManager.removeWorker(pJobId);
		// Removing the entry makes a second report for the same id a no-op, so jobFinished runs
		// once per run.
		final JobParameters params = mRunningParams.remove(pJobId);
		if (params != null)
			jobFinished(params, pReschedule);
	}

	@Override
	public void reschedule(int pJobId) {
		// true skips the pending check, so the job is scheduled again and replaces any pending
		// one.
		schedule(this, pJobId, true);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
