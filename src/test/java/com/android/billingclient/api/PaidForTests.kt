package com.android.billingclient.api

/** Test-only switch of the billing stand-in to "paid": owns the given purchases until [clear]. */
object PaidForTests {
  fun own(vararg json: String) = json.forEach { BillingClient.OWNED_FOR_TESTS.add(Purchase(it, "sig")) }
  fun clear() = BillingClient.OWNED_FOR_TESTS.clear()
}
