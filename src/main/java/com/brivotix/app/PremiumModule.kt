/*
 * Exposes premium-license operations to React Native JavaScript. It issues and checks HMAC-SHA256
 * signed tokens that tie a premium flag to the package name and a hashed device fingerprint. It
 * also checks Play purchase JSON against an RSA public key and saves the resulting state to two
 * SharedPreferences files. A verified receipt goes through verifyPlaySignature, then field checks,
 * then makeToken, then syncPremiumPrefs, and ends as a result map; state reported from JavaScript
 * goes straight to preferences through syncPremiumState or setPremiumExpiry. When an app ID or
 * fingerprint argument is null or blank, this device's own value is used instead.
 */
package com.brivotix.app

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Most bridge methods settle their promise in a catch block as well as on success.
 * syncPremiumState takes no promise and discards any exception, and peekPremiumStatus resolves
 * without a try block.
 */
class PremiumModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        /**
         * Holds the full state written by syncPremiumPrefs; PREMIUM_CACHE_PREFS_NAME holds only
         * the expiry data written by syncPremiumCache.
         */
        private const val PREFS_NAME = "sideplus_premium"
        private const val PREMIUM_CACHE_PREFS_NAME = "premium_cache"
        private const val HMAC_ALGORITHM = "HmacSHA256"
        private const val SIGNATURE_ALGORITHM = "SHA1withRSA"
        private const val PREMIUM_PRODUCT_ID = "side_plus_premium"

        // Returned as-is by peekPremiumStatus; an unset cache yields an empty map.
        @JvmField
        var statusCache: HashMap<String, Any?>? = null
    }

    /**
     * Its UTF-8 bytes are the HMAC key for both sign and verifySignature, so a token only verifies
     * against the same string, and changing it makes every stored token fail parseToken.
     */
    private val hmacSecret = "REPLACE_WITH_HMAC_SECRET"
    /**
     * Standard Base64 of an X.509-encoded RSA public key; when blank, verifyPlayReceipt rejects
     * before any JSON is read.
     */
    private val playPublicKeyBase64 = "REPLACE_WITH_PLAY_LICENSE_PUBLIC_KEY_BASE64"

    /**
     * Built only after the token's signature matched; fields missing from the JSON become false,
     * "" or 0.
     */
    data class TokenPayload(
        val isPremium: Boolean,
        val appId: String,
        val deviceFingerprint: String,
        val timestamp: Long
    )

    private fun appId(): String = reactContext.packageName

    private fun prefs() =
        reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun premiumCachePrefs() =
        reactContext.getSharedPreferences(PREMIUM_CACHE_PREFS_NAME, Context.MODE_PRIVATE)

    private fun nowMs(): Long = System.currentTimeMillis()

    override fun getName(): String = "SidePlusPremium"

    @ReactMethod
    fun getAppId(promise: Promise) {
        try {
            promise.resolve(appId())
        } catch (error: Exception) {
            promise.reject("E_PREMIUM_APP_ID", error.message, error)
        }
    }

    @ReactMethod
    fun getDeviceFingerprint(promise: Promise) {
        try {
            promise.resolve(deviceFingerprint())
        } catch (error: Exception) {
            promise.reject("E_PREMIUM_FINGERPRINT", error.message, error)
        }
    }

    /**
     * The timestamp arrives as a Double because JavaScript numbers are doubles; toLong drops the
     * fraction, so 1234.9 becomes 1234.
     */
    @ReactMethod
    fun generateToken(
        isPremium: Boolean,
        appId: String,
        deviceFingerprint: String,
        timestamp: Double,
        promise: Promise
    ) {
        try {
            promise.resolve(makeToken(isPremium, appId, deviceFingerprint, timestamp.toLong()))
        } catch (error: Exception) {
            promise.reject("E_PREMIUM_TOKEN_GEN", error.message, error)
        }
    }

    @ReactMethod
    fun verifyToken(
        token: String,
        expectedAppId: String?,
        expectedDeviceFingerprint: String?,
        promise: Promise
    ) {
        try {
            val payload = parseToken(token)
            // Null and blank both fall back, so an empty string from JavaScript is compared
            // against this device's package name.
            val resolvedAppId = when {
                expectedAppId == null -> appId()
                expectedAppId.isBlank() -> appId()
                else -> expectedAppId
            }
            val resolvedFingerprint = when {
                expectedDeviceFingerprint == null -> deviceFingerprint()
                expectedDeviceFingerprint.isBlank() -> deviceFingerprint()
                else -> expectedDeviceFingerprint
            }
            // A token signed correctly for another device still parses, but fails here on the
            // fingerprint comparison.
            val valid = payload != null &&
                payload.appId == resolvedAppId &&
                payload.deviceFingerprint == resolvedFingerprint
            val result = Arguments.createMap().apply {
                putBoolean("valid", valid)
                // Gated on valid, so a correctly signed token claiming premium for a different app
                // or device reports false.
                putBoolean("isPremium", payload?.isPremium == true && valid)
                // When the token did not parse, the resolved expected values are echoed back and
                // timestamp becomes 0, so JavaScript always receives strings.
                putString("appId", payload?.appId ?: resolvedAppId)
                putString("deviceFingerprint", payload?.deviceFingerprint ?: resolvedFingerprint)
                putDouble("timestamp", (payload?.timestamp ?: 0L).toDouble())
                putString(
                    "tokenPayload",
                    payload?.let {
                        JSONObject()
                            .put("isPremium", it.isPremium)
                            .put("appId", it.appId)
                            .put("deviceFingerprint", it.deviceFingerprint)
                            .put("timestamp", it.timestamp)
                            .toString()
                    }
                )
            }
            promise.resolve(result)
        } catch (error: Exception) {
            promise.reject("E_PREMIUM_TOKEN_VERIFY", error.message, error)
        }
    }

    @ReactMethod
    fun setPremiumExpiry(
        isPremium: Boolean,
        expiresAt: Double,
        cachedAt: Double,
        promise: Promise
    ) {
        try {
            // Writes to premium_cache only, leaving the token state in sideplus_premium unchanged.
            syncPremiumCache(isPremium, expiresAt.toLong(), cachedAt.toLong())
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("E_PREMIUM_EXPIRY", error.message, error)
        }
    }

    @ReactMethod
    fun syncPremiumState(
        isPremium: Boolean,
        appId: String,
        deviceFingerprint: String,
        timestamp: Double,
        token: String,
        flagged: Boolean,
        trialEndsAt: Double
    ) {
        try {
            // With no promise, JavaScript gets no signal if this fails, because the catch below
            // discards the exception.
            syncPremiumPrefs(
                isPremium = isPremium,
                appId = appId,
                deviceFingerprint = deviceFingerprint,
                cachedAt = timestamp.toLong(),
                token = token,
                flagged = flagged,
                trialEndsAt = trialEndsAt.toLong()
            )
            // The overlay's enabled flag is cleared before the service is stopped, and the stop is
            // requested both through SidebarOverlayService.stop and through stopService.
            if (flagged) {
                reactContext.getSharedPreferences("sideplus_overlay", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("sidebar_service_enabled", false)
                    .apply()
                SidebarOverlayService.stop(reactContext)
                reactContext.stopService(Intent(reactContext, SidebarOverlayService::class.java))
            }
        } catch (_: Exception) {
        }
    }

    @ReactMethod
    fun peekPremiumStatus(
        requestedAppId: String?,
        requestedDeviceFingerprint: String?,
        promise: Promise
    ) {
        promise.resolve(Arguments.makeNativeMap(statusCache))
    }

    @ReactMethod
    fun fetchPremiumStatus(
        requestedAppId: String?,
        requestedDeviceFingerprint: String?,
        promise: Promise
    ) {
        // Runs on a new thread, so the result reaches JavaScript only through the promise.
        Thread {
            try {
                val appId = when {
                    requestedAppId == null -> appId()
                    requestedAppId.isBlank() -> appId()
                    else -> requestedAppId
                }
                val deviceFingerprint = when {
                    requestedDeviceFingerprint == null -> deviceFingerprint()
                    requestedDeviceFingerprint.isBlank() -> deviceFingerprint()
                    else -> requestedDeviceFingerprint
                }

                promise.resolve(rowToMap(null, appId, deviceFingerprint))
            } catch (error: Exception) {
                promise.reject("E_PREMIUM_FETCH", error.message, error)
            }
        }.start()
    }

    @ReactMethod
    fun verifyPlayReceipt(
        originalJson: String,
        signature: String,
        promise: Promise
    ) {
        // Key decoding and RSA verification run off the calling thread; both outcomes are
        // delivered through the promise.
        Thread {
            try {
                if (playPublicKeyBase64.isBlank()) {
                    throw IllegalStateException("Play public key is not configured")
                }
                // The signature covers the exact originalJson bytes, so it is checked before
                // parsing; serializing the parsed JSON again could change those bytes.
                if (!verifyPlaySignature(originalJson, signature)) {
                    throw IllegalStateException("Play receipt signature verification failed")
                }

                val payload = JSONObject(originalJson)
                val appId = appId()
                val deviceFingerprint = deviceFingerprint()
                val purchaseToken = payload.optString("purchaseToken", "").trim()
                val productId = purchaseProductId(payload)
                val packageName = payload.optString("packageName", "").trim()
                // A receipt with no purchaseState field reads as 0 and passes the state check
                // below.
                val purchaseState = payload.optInt("purchaseState", 0)

                if (purchaseToken.isBlank()) {
                    throw IllegalStateException("Purchase token missing")
                }
                if (productId != PREMIUM_PRODUCT_ID) {
                    throw IllegalStateException("Unexpected product id: $productId")
                }
                // A blank or absent packageName skips this check; only a non-blank, different name
                // rejects.
                if (packageName.isNotBlank() && packageName != appId) {
                    throw IllegalStateException("Package mismatch")
                }
                if (purchaseState != 0) {
                    throw IllegalStateException("Purchase is not in a purchased state")
                }

                // nowMs is called separately here, on the next line and in the result map, so the
                // three timestamps can differ by a few milliseconds.
                val token = makeToken(true, appId, deviceFingerprint, nowMs())
                syncPremiumPrefs(true, appId, deviceFingerprint, nowMs(), token, false, 0L)

                val result = Arguments.createMap().apply {
                    putBoolean("valid", true)
                    putBoolean("isPremium", true)
                    putBoolean("flagged", false)
                    putString("appId", appId)
                    putString("deviceFingerprint", deviceFingerprint)
                    putDouble("timestamp", nowMs().toDouble())
                    putString("token", token)
                    putString("purchaseToken", purchaseToken)
                    putString("productId", productId)
                    putString("originalJson", originalJson)
                    putString("signature", signature)
                }

                promise.resolve(result)
            } catch (error: Exception) {
                promise.reject("E_PREMIUM_VERIFY", error.message, error)
            }
        }.start()
    }

    /**
     * URL-safe, unpadded and unwrapped output never contains '.', which lets parseToken split a
     * token on that character; base64UrlDecode uses the same flags, so the two round-trip.
     */
    private fun base64UrlEncode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun base64UrlDecode(value: String): ByteArray =
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Depends only on four Build constants, so it stays the same across reinstalls and matches on
     * any unit that reports the same values.
     */
    private fun deviceFingerprint(): String {
        val input = listOf(
            Build.BOARD,
            Build.BRAND,
            Build.HARDWARE,
            Build.DEVICE
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
        // Formatter treats a negative Byte as unsigned for %x, so -1 becomes "ff", and the 32
        // digest bytes give 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun makeToken(
        isPremium: Boolean,
        appId: String,
        deviceFingerprint: String,
        timestamp: Long
    ): String {
        // Verification hashes the decoded payload bytes rather than rebuilding this JSON, so key
        // order does not need to be reproduced.
        val payload = JSONObject()
            .put("isPremium", isPremium)
            .put("appId", appId)
            .put("deviceFingerprint", deviceFingerprint)
            .put("timestamp", timestamp)
            .toString()
        val payloadBytes = payload.toByteArray(StandardCharsets.UTF_8)
        val signature = sign(payloadBytes)
        // Format is base64url(payload) + "." + base64url(HMAC of those same payload bytes).
        return "${base64UrlEncode(payloadBytes)}.${base64UrlEncode(signature)}"
    }

    private fun parseToken(token: String): TokenPayload? {
        val parts = token.split('.')
        // A token with a missing or extra '.' is rejected before any decoding.
        if (parts.size != 2) return null
        return try {
            val payloadBytes = base64UrlDecode(parts[0])
            val signatureBytes = base64UrlDecode(parts[1])
            // The signature is checked before the JSON is parsed; Base64 or JSON errors fall into
            // the catch and also give null.
            if (!verifySignature(payloadBytes, signatureBytes)) {
                return null
            }
            val payload = JSONObject(String(payloadBytes, StandardCharsets.UTF_8))
            TokenPayload(
                isPremium = payload.optBoolean("isPremium", false),
                appId = payload.optString("appId", ""),
                deviceFingerprint = payload.optString("deviceFingerprint", ""),
                timestamp = payload.optLong("timestamp", 0L)
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * MessageDigest.isEqual compares without stopping at the first differing byte, and returns
     * false when the lengths differ.
     */
    private fun verifySignature(payload: ByteArray, signature: ByteArray): Boolean =
        MessageDigest.isEqual(sign(payload), signature)

    private fun sign(payload: ByteArray): ByteArray {
        // A new Mac is created on every call because Mac instances are not thread-safe and callers
        // run on several threads.
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(SecretKeySpec(hmacSecret.toByteArray(StandardCharsets.UTF_8), HMAC_ALGORITHM))
        return mac.doFinal(payload)
    }

    /**
     * A new SimpleDateFormat is built each time since that class is not thread-safe; the output is
     * UTC with millisecond precision and a literal Z.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(nowMs()))

    private fun syncPremiumCache(isPremium: Boolean, expiresAt: Long, cachedAt: Long) {
        premiumCachePrefs().edit()
            .putBoolean("isPremium", isPremium)
            .putLong("expiresAt", expiresAt)
            .putLong("cachedAt", cachedAt)
            .apply()
    }

    /**
     * trialEndsAt defaults to 0, so the receipt path and rowToMap overwrite any stored trial end
     * with 0.
     */
    private fun syncPremiumPrefs(
        isPremium: Boolean,
        appId: String,
        deviceFingerprint: String,
        cachedAt: Long,
        token: String,
        flagged: Boolean,
        trialEndsAt: Long = 0L
    ) {
        prefs().edit()
            .putBoolean("isPremium", isPremium)
            .putBoolean("flagged", flagged)
            .putString("appId", appId)
            .putString("deviceFingerprint", deviceFingerprint)
            .putLong("cachedAt", cachedAt)
            .putString("token", token)
            .putLong("trialEndsAt", trialEndsAt)
            .apply()
    }

    private fun verifyPlaySignature(originalJson: String, signatureBase64: String): Boolean {
        if (playPublicKeyBase64.isBlank()) return false
        return try {
            // Unlike the token helpers, the key and the signature use standard Base64.DEFAULT
            // decoding. Any decoding or key error is caught and returns false, so the caller
            // reports it as a signature failure.
            val keyBytes = Base64.decode(playPublicKeyBase64, Base64.DEFAULT)
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(publicKey)
            verifier.update(originalJson.toByteArray(StandardCharsets.UTF_8))
            verifier.verify(Base64.decode(signatureBase64, Base64.DEFAULT))
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A non-blank productId wins. Otherwise the first entry of products is used, so
     * {"products":["x"]} gives "x"; with neither present the result is "", which fails the product
     * check.
     */
    private fun purchaseProductId(payload: JSONObject): String {
        val direct = payload.optString("productId", "").trim()
        if (direct.isNotBlank()) return direct
        val products = payload.optJSONArray("products")
        return if (products != null && products.length() > 0) {
            products.optString(0, "").trim()
        } else {
            ""
        }
    }

    /**
     * A null row gives valid false with no token and nothing saved. A non-null row also saves to
     * preferences as a side effect.
     */
    private fun rowToMap(row: JSONObject?, appId: String, deviceFingerprint: String): WritableMap {
        val map = Arguments.createMap()
        if (row == null) {
            map.putBoolean("valid", false)
            map.putBoolean("isPremium", false)
            map.putBoolean("flagged", false)
            map.putString("appId", appId)
            map.putString("deviceFingerprint", deviceFingerprint)
            map.putDouble("timestamp", nowMs().toDouble())
        } else {
            val isPremium = row.optBoolean("is_premium", false)
            val flagged = row.optBoolean("flagged", false)
            val cachedAt = nowMs()
            // Flagged overrides premium: with is_premium true and flagged true, the token, the
            // saved prefs and the returned map all carry isPremium false.
            val token = makeToken(isPremium && !flagged, appId, deviceFingerprint, cachedAt)
            syncPremiumPrefs(isPremium && !flagged, appId, deviceFingerprint, cachedAt, token, flagged)
            map.putBoolean("valid", true)
            map.putBoolean("isPremium", isPremium && !flagged)
            map.putBoolean("flagged", flagged)
            map.putString("appId", appId)
            map.putString("deviceFingerprint", deviceFingerprint)
            map.putDouble("timestamp", cachedAt.toDouble())
            map.putString("token", token)
            map.putString("purchaseToken", row.optString("purchase_token", ""))
            map.putString("productId", PREMIUM_PRODUCT_ID)
            map.putInt("validationCount", row.optInt("validation_count", 0))
            map.putString("firstPurchasedAt", row.optString("first_purchased_at", ""))
            map.putString("lastValidatedAt", row.optString("last_validated_at", ""))
        }
        return map
    }
}
