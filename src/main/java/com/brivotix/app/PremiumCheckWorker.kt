/*
 * Runs a periodic background check of the app's premium entitlement and caches the result locally.
 * doWork posts the package name and a hashed device fingerprint as JSON, reads the validity,
 * premium flag and expiry from the reply, and writes them with a timestamp to private shared
 * preferences. Any HTTP error, parse error or exception returns failure and leaves the cached
 * values unchanged. schedule, in the companion, enqueues this worker as unique periodic work.
 */
package com.brivotix.app

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.Worker
import androidx.work.WorkerParameters
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class PremiumCheckWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val packageName = applicationContext.packageName
        val deviceFingerprint = deviceFingerprint()
        val requestBody = JSONObject().apply {
            put("appId", packageName)
            put("deviceFingerprint", deviceFingerprint)
        }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url("https://entitlements.example/functions/v1/premium-entitlement")
            .method("POST", requestBody)
            .header("apikey", "")
            .header("Authorization", "Bearer ")
            .header("x-client-action", "check")
            .build()

        return try {
            val response = OkHttpClient().newCall(request).execute()
            // A non-2xx status ends the run here, before saveCache, so the previous cache stays as
            // it was.
            if (!response.isSuccessful) {
                Log.w(TAG, "Premium check failed: ${response.code} ${response.message}")
                return Result.failure()
            }
            val responseText = response.body?.string().orEmpty()
            // JSONObject throws on empty or malformed text; the catch below turns that into a
            // failure.
            val responseJson = JSONObject(responseText)
            val isValid = responseJson.optBoolean("valid", false)
            val isPremium = responseJson.optBoolean("isPremium", false)
            // expiresAt takes priority over endsAt: {"expiresAt":5,"endsAt":9} gives 5,
            // {"endsAt":9} gives 9, and neither gives 0.
            val expiresAt = when {
                responseJson.has("expiresAt") -> responseJson.optLong("expiresAt", 0L)
                responseJson.has("endsAt") -> responseJson.optLong("endsAt", 0L)
                else -> 0L
            }
            // Premium is stored only when both flags are true; isPremium=true with valid=false is
            // cached as false.
            saveCache(isPremium = isPremium && isValid, expiresAt = expiresAt, cachedAt = System.currentTimeMillis())
            Result.success()
        } catch (error: Exception) {
            Log.w(TAG, "Premium check worker failed", error)
            Result.failure()
        }
    }

    /**
     * All three keys go in one edit, so they are written together; apply persists asynchronously.
     */
    private fun saveCache(isPremium: Boolean, expiresAt: Long, cachedAt: Long) {
        applicationContext.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_IS_PREMIUM, isPremium)
            .putLong(KEY_EXPIRES_AT, expiresAt)
            .putLong(KEY_CACHED_AT, cachedAt)
            .apply()
    }

    /**
     * Hashes board, brand, hardware and device joined by "|", so the value depends only on the
     * device model fields and is the same on every run on that device.
     */
    private fun deviceFingerprint(): String = try {
        val payload = listOf(Build.BOARD, Build.BRAND, Build.HARDWARE, Build.DEVICE).joinToString("|")
        MessageDigest.getInstance("SHA-256")
            .digest(payload.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { value -> "%02x".format(value) }
    } catch (error: Exception) {
        Log.w(TAG, "Failed to build device fingerprint", error)
        ""
    }

    companion object {
        private const val TAG = "PremiumCheckWorker"
        /**
         * saveCache writes the cache to this preferences file under the KEY_ names.
         */
        private const val CACHE_PREFS = "premium_cache"
        private const val KEY_IS_PREMIUM = "isPremium"
        private const val KEY_EXPIRES_AT = "expiresAt"
        private const val KEY_CACHED_AT = "cachedAt"
        private const val WORK_NAME = "PremiumCheckWorker"

        fun schedule(context: Context) {
            try {
                if ("".isBlank()) {
                    Log.w(TAG, "Skipping premium check worker because SUPABASE_ANON_KEY is not configured")
                    return
                }

                // Runs at most once every 6 hours, and only while a network connection is
                // available.
                val periodicRequest = PeriodicWorkRequestBuilder<PremiumCheckWorker>(
                    6,
                    TimeUnit.HOURS,
                ).setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                ).build()

                // With KEEP, an existing work item under WORK_NAME stays and this request is
                // dropped, so repeated calls do not restart the 6-hour timer.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    periodicRequest,
                )
            } catch (error: Exception) {
                // Scheduling errors, such as WorkManager not being initialized, are only logged,
                // so the caller never sees an exception.
                Log.w(TAG, "Failed to schedule premium check worker", error)
            }
        }
    }
}
