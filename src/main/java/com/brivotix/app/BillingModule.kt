/*
 * Connects a React Native app to Google Play Billing for one-time (in-app) products. Each
 * JavaScript call goes through runWhenConnected, which waits for the billing service and then runs
 * a purchase query, a product-details query or a purchase launch. A purchase keeps its promise and
 * product id in fields until Play reports the result to onPurchasesUpdated. That method picks the
 * matching purchase, acknowledges it and resolves. While one purchase is in flight, further
 * purchase calls are rejected as busy, and a failed details query or launch rebuilds the client
 * and retries once.
 */
package com.brivotix.app

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

/**
 * Registered as the purchases listener, so results of every launched billing flow come back to
 * onPurchasesUpdated rather than to the caller.
 */
class BillingModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), PurchasesUpdatedListener {

    /**
     * Built lazily by client(); resetBillingClient sets it to null so the next client() call
     * builds a fresh instance.
     */
    private var billingClient: BillingClient? = null
    /**
     * Set only after a successful setup; cleared on disconnect or reset so the next call
     * reconnects.
     */
    private var connected = false
    /**
     * Stops a second startConnection while setup is running; later callers only join the queue.
     */
    private var connecting = false
    /**
     * A non-null value means a purchase is in flight. Every ending path of a purchase, success or
     * failure, clears it together with pendingProductId.
     */
    private var purchasePromise: Promise? = null
    /**
     * Product id of the purchase in flight, used to pick the right entry from the purchases Play
     * reports.
     */
    private var pendingProductId: String? = null
    /**
     * Actions waiting for setup, run in the order they were added. They are dropped when setup
     * fails or the client is reset.
     */
    private val pendingActions = mutableListOf<(BillingClient) -> Unit>()

    override fun getName() = "SidePlusBilling"

    /**
     * Returns the cached client, or builds one with pending-purchase support for one-time products
     * and with this module as listener.
     */
    private fun client(): BillingClient {
        billingClient?.let { return it }
        return BillingClient.newBuilder(reactContext)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
            )
            .setListener(this)
            .build()
            .also { billingClient = it }
    }

    // Queues the action until the billing service is connected; only one connection attempt runs at a time.
    private fun runWhenConnected(onReady: (BillingClient) -> Unit, onError: (String, String) -> Unit) {
        // The client is created before the connected check so a reset client is rebuilt on demand.
        val client = client()
        if (connected) {
            onReady(client)
            return
        }
        // Queued even while a connection is in progress, so the running setup callback will
        // execute it.
        pendingActions.add(onReady)
        if (connecting) return
        connecting = true
        client.startConnection(
            object : BillingClientStateListener {
                // Only the flags are reset here; the next runWhenConnected call starts a new
                // connection.
                override fun onBillingServiceDisconnected() {
                    connected = false
                    connecting = false
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    connecting = false
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        // On setup failure the whole queue is discarded and the error goes to the
                        // onError of the call that started this connection.
                        pendingActions.clear()
                        onError("E_BILLING_SETUP", billingResult.debugMessage)
                        return
                    }
                    connected = true
                    // Snapshot and clear before running, so the queue is already empty while the
                    // actions execute.
                    val actions = pendingActions.toList()
                    pendingActions.clear()
                    actions.forEach { it(client) }
                }
            },
        )
    }

    @ReactMethod
    fun queryOwnedPremiumPurchase(promise: Promise) {
        try {
            runWhenConnected(
                { client ->
                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                    client.queryPurchasesAsync(
                        params,
                        { billingResult, purchases ->
                            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                promise.reject("E_BILLING_QUERY", billingResult.debugMessage)
                                return@queryPurchasesAsync
                            }
                            // Only the premium product counts here; resolving null means the user
                            // does not own it.
                            val purchase = purchases.find { it.products.contains(PREMIUM_PRODUCT_ID) }
                            if (purchase == null) {
                                promise.resolve(null)
                                return@queryPurchasesAsync
                            }
                            // Purchase state is not checked, so a pending premium purchase is
                            // returned too.
                            promise.resolve(purchaseToMap(purchase))
                        },
                    )
                },
                { code, message -> promise.reject(code, message) },
            )
        } catch (e: Exception) {
            promise.reject("E_BILLING_QUERY", e.message, e)
        }
    }

    @ReactMethod
    fun queryOwnedPurchases(promise: Promise) {
        try {
            runWhenConnected(
                { client ->
                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                    client.queryPurchasesAsync(
                        params,
                        { billingResult, purchases ->
                            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                promise.reject("E_BILLING_QUERY", billingResult.debugMessage)
                                return@queryPurchasesAsync
                            }
                            val array = Arguments.createArray()
                            purchases
                                .filter { purchase -> purchase.products.any(::isKnownProduct) }
                                .forEach { array.pushMap(purchaseToMap(it)) }
                            promise.resolve(array)
                        },
                    )
                },
                { code, message -> promise.reject(code, message) },
            )
        } catch (e: Exception) {
            promise.reject("E_BILLING_QUERY", e.message, e)
        }
    }

    @ReactMethod
    fun purchaseProduct(productId: String, promise: Promise) {
        try {
            launchPurchase(productId, promise)
        } catch (e: Exception) {
            // Clears purchase state so a failure does not leave later purchases stuck as busy.
            purchasePromise?.reject("E_BILLING_PURCHASE", e.message, e)
            purchasePromise = null
            pendingProductId = null
            promise.reject("E_BILLING_PURCHASE", e.message, e)
        }
    }

    @ReactMethod
    fun purchasePremium(promise: Promise) {
        try {
            launchPurchase(PREMIUM_PRODUCT_ID, promise)
        } catch (e: Exception) {
            purchasePromise?.reject("E_BILLING_PURCHASE", e.message, e)
            purchasePromise = null
            pendingProductId = null
            promise.reject("E_BILLING_PURCHASE", e.message, e)
        }
    }

    @ReactMethod
    fun queryProducts(promise: Promise) {
        try {
            runWhenConnected(
                { client ->
                    client.queryProductDetailsAsync(
                        productParams(),
                        { billingResult, detailsList ->
                            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                promise.reject("E_BILLING_QUERY", billingResult.debugMessage)
                                return@queryProductDetailsAsync
                            }
                            val array = Arguments.createArray()
                            // One map per product Play returned; ids Play does not know are simply
                            // absent from the array.
                            for (details in detailsList.productDetailsList) {
                                array.pushMap(detailsToMap(details))
                            }
                            promise.resolve(array)
                        },
                    )
                },
                { code, message -> promise.reject(code, message) },
            )
        } catch (e: Exception) {
            promise.reject("E_BILLING_QUERY", e.message, e)
        }
    }

    /**
     * One request for all five known ids (four bundles plus premium), each typed as an in-app
     * product.
     */
    private fun productParams() = QueryProductDetailsParams.newBuilder()
        .setProductList(
            ALL_PRODUCT_IDS.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            },
        )
        .build()

    private fun detailsToMap(details: ProductDetails): WritableMap {
        val map = Arguments.createMap()
        map.putString("productId", details.productId)
        map.putString("title", details.title)
        map.putString("description", details.description)
        val offer = details.oneTimePurchaseOfferDetails
        // When there is no one-time offer, the fallbacks are "$1.00", USD and 1,000,000 micros.
        // Prices are given in micros (millionths of a currency unit), so the fallback amount also
        // means 1.00.
        map.putString("formattedPrice", offer?.formattedPrice ?: "$1.00")
        map.putString("priceCurrencyCode", offer?.priceCurrencyCode ?: "USD")
        // Stored as a double because the React Native map has no long type.
        map.putDouble("priceAmountMicros", offer?.priceAmountMicros?.toDouble() ?: 1_000_000.0)
        return map
    }

    private fun purchaseToMap(purchase: Purchase): WritableMap {
        val map = Arguments.createMap()
        // Falls back to the premium id when the purchase lists no products.
        map.putString("productId", purchase.products.firstOrNull() ?: PREMIUM_PRODUCT_ID)
        map.putString("purchaseToken", purchase.purchaseToken)
        map.putString("originalJson", purchase.originalJson)
        map.putString("signature", purchase.signature)
        // Purchase time in milliseconds, converted to double for the same reason as the price.
        map.putDouble("purchaseTime", purchase.purchaseTime.toDouble())
        return map
    }

    private fun isKnownProduct(productId: String) = ALL_PRODUCT_IDS.contains(productId)

    private fun launchPurchase(productId: String, promise: Promise) {
        // Checks run in order: busy, unknown id, then no activity. None of them touch the stored
        // state, so a rejected call leaves an in-flight purchase intact.
        if (purchasePromise != null) {
            promise.reject("E_BILLING_BUSY", "Another purchase is already in progress")
            return
        }
        if (!isKnownProduct(productId)) {
            promise.reject("E_BILLING_NO_PRODUCT", "Unknown product id")
            return
        }
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("E_BILLING_PURCHASE", "No active activity")
            return
        }
        // Stored before connecting so onPurchasesUpdated and every error path can settle this
        // promise.
        purchasePromise = promise
        pendingProductId = productId
        // Attempt 0 allows one retry; attempt 1 fails for good.
        startPurchaseAttempt(productId, activity, attempt = 0)
    }

    private fun startPurchaseAttempt(productId: String, activity: Activity, attempt: Int) {
        Log.d("SidePlusBilling", "purchaseProduct id=$productId attempt=$attempt")
        runWhenConnected(
            { client ->
                queryPurchaseDetails(client, productId, activity, attempt)
            },
            { code, message ->
                purchasePromise?.reject(code, message)
                // Setup failure ends the purchase; both fields are cleared so a new purchase can
                // start.
                purchasePromise = null
                pendingProductId = null
            },
        )
    }

    // On the first failure the billing client is recreated and the attempt is retried once.
    private fun queryPurchaseDetails(client: BillingClient, productId: String, activity: Activity, attempt: Int) {
        client.queryProductDetailsAsync(
            productParams(),
            { billingResult, detailsList ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    if (attempt == 0) {
                        // Ends the old connection and clears flags and queue. The next attempt
                        // then builds and connects a new client, for example attempt 0 fails, the
                        // client is reset and attempt 1 runs.
                        resetBillingClient()
                        startPurchaseAttempt(productId, activity, attempt + 1)
                        return@queryProductDetailsAsync
                    }
                    purchasePromise?.reject("E_BILLING_QUERY", billingResult.debugMessage)
                    purchasePromise = null
                    pendingProductId = null
                    return@queryProductDetailsAsync
                }

                // The query returns details for all known ids, so the requested one is picked out
                // here.
                val details = detailsList.productDetailsList.find { it.productId == productId }
                if (details == null) {
                    purchasePromise?.reject("E_BILLING_NO_PRODUCT", "Product not found: $productId")
                    purchasePromise = null
                    pendingProductId = null
                    return@queryProductDetailsAsync
                }

                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details)
                                .build(),
                        ),
                    )
                    .build()

                // An OK result only means the flow was shown. The promise stays open until
                // onPurchasesUpdated reports the outcome.
                val result = client.launchBillingFlow(activity, flowParams)
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    if (attempt == 0) {
                        resetBillingClient()
                        startPurchaseAttempt(productId, activity, attempt + 1)
                        return@queryProductDetailsAsync
                    }
                    purchasePromise?.reject("E_BILLING_LAUNCH", result.debugMessage)
                    purchasePromise = null
                    pendingProductId = null
                }
            },
        )
    }

    private fun resetBillingClient() {
        Log.d("SidePlusBilling", "resetBillingClient")
        // Disconnects the old instance before dropping it so it is not left running beside the new
        // one.
        billingClient?.endConnection()
        billingClient = null
        connected = false
        connecting = false
        // Queued actions of any caller are discarded, not just those of the purchase.
        pendingActions.clear()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Updates that arrive while no purchase is awaited are ignored.
        val promise = purchasePromise ?: return
        val pendingId = pendingProductId

        // Covers user cancellation and other non-OK codes; all of them end the purchase with a
        // rejection.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            promise.reject("E_BILLING_PURCHASE", billingResult.debugMessage)
            purchasePromise = null
            pendingProductId = null
            return
        }

        // Prefers the purchase containing the requested id. Otherwise it takes any purchase of a
        // known product, e.g. when the reported list lacks the pending id.
        val purchase = purchases?.find { p -> pendingId != null && p.products.contains(pendingId) }
            ?: purchases?.find { p -> p.products.any(::isKnownProduct) }

        if (purchase == null) {
            promise.reject("E_BILLING_PURCHASE", "Purchase missing")
            purchasePromise = null
            pendingProductId = null
            return
        }

        // A purchase still in the pending state is rejected rather than acknowledged.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            promise.reject("E_BILLING_PURCHASE", "Purchase not completed")
            purchasePromise = null
            pendingProductId = null
            return
        }

        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // ITEM_ALREADY_OWNED is treated like success, so the purchase still resolves. client()
        // reuses the current instance or builds a new one if it was reset.
        client().acknowledgePurchase(acknowledgeParams) { ackResult ->
            if (ackResult.responseCode != BillingClient.BillingResponseCode.OK &&
                ackResult.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
            ) {
                promise.reject("E_BILLING_ACK", ackResult.debugMessage)
                purchasePromise = null
                pendingProductId = null
                return@acknowledgePurchase
            }

            // The promise is resolved only after acknowledgement, and then the purchase state is
            // cleared.
            promise.resolve(purchaseToMap(purchase))
            purchasePromise = null
            pendingProductId = null
        }
    }

    companion object {
        const val PREMIUM_PRODUCT_ID = "side_plus_premium"
        /**
         * Bundle ids for the other one-time products sold alongside premium.
         */
        val BUNDLE_PRODUCT_IDS = listOf(
            "brivotix_bundle_media",
            "brivotix_bundle_focus",
            "brivotix_bundle_create",
            "brivotix_bundle_dock40",
        )
        /**
         * Premium is appended last. This list drives both the details query and the known-product
         * checks.
         */
        val ALL_PRODUCT_IDS = BUNDLE_PRODUCT_IDS + PREMIUM_PRODUCT_ID
    }
}
