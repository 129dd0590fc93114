/*
 * Runs in the background under WorkManager to download the feed flags config from the current
 * config's remoteUrl and install it as the saved override. schedule enqueues one unique job that
 * repeats every 12 hours while a network is connected, keeping any existing schedule. doWork
 * treats an empty URL as nothing to do, retries on HTTP errors and exceptions, and fails only when
 * the response has no body.
 */
package com.brivotix.app.feedflags

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import okhttp3.OkHttpClient
import okhttp3.Request

import java.util.concurrent.TimeUnit

/** Periodically fetches the feed flags config from the configured remoteUrl. */
class FeedFlagsConfigFetchWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val config = FeedFlagsConfig.get(applicationContext)
            val url = config.remoteUrl.trim()
            // With no URL there is nothing to fetch, and the run counts as a success so it is not
            // retried.
            if (url.isEmpty()) return Result.success()
            val requestBuilder = Request.Builder()
            requestBuilder.url(url)
            requestBuilder.method("GET", null)
            val response = OkHttpClient().newCall(requestBuilder.build()).execute()
            if (!response.isSuccessful) {
                response.close()
                return Result.retry()
            }
            val body = response.body?.string() ?: return Result.failure()
            // Invalid JSON throws here and leads to a retry, while the old config stays cached and
            // saved.
            FeedFlagsConfig.replaceFromJson(applicationContext, body)
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "Feed flags config fetch failed", e)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "FeedFlagsConfigFetch"
        private const val WORK_NAME = "FeedFlagsConfigFetch"

        fun schedule(context: Context) {
            try {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val request = PeriodicWorkRequest.Builder(
                    FeedFlagsConfigFetchWorker::class.java,
                    12L,
                    TimeUnit.HOURS,
                ).setConstraints(constraints).build()
                // KEEP leaves an already enqueued job untouched, so repeated calls do not reset
                // its 12-hour period.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to schedule config fetch", e)
            }
        }
    }
}
