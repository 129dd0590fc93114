/*
 * Checks the billing bridge module against purchases registered through PaidForTests, with each
 * result read from a RecordingPromise. With none registered, the owned, product and premium
 * queries resolve empty and both purchase calls reject. With some registered, only the purchase
 * carrying the premium product id is listed and returned as premium. PaidForTests.clear runs after
 * each test so purchases from one test do not reach the next.
 */
package com.brivotix.app

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.PaidForTests
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingModuleTest {
  private val ctx = ReactApplicationContext(RuntimeEnvironment.getApplication())
  private val module = BillingModule(ctx)

  /**
   * Builds a fresh promise, hands it to the bridge method and returns it, so one line can both
   * call the module and read what it settled with.
   */
  private fun call(f: (RecordingPromise) -> Unit) = RecordingPromise().also(f)

  @After fun unpaid() = PaidForTests.clear()

  @Test
  fun unpaidStandInOwnsNothingAndAPurchaseEndsWithoutOne() {
    assertEquals(0, (call(module::queryOwnedPurchases).value as WritableArray).size())
    assertEquals(0, (call(module::queryProducts).value as WritableArray).size())
    // The premium query settles with a null value rather than rejecting when nothing is owned.
    val premium = call(module::queryOwnedPremiumPurchase)
    assertTrue(premium.settled)
    assertNull(premium.value)

    assertEquals("E_BILLING_PURCHASE", call(module::purchasePremium).rejection) // no activity
    // Resuming the host with a set-up activity gives the module a current activity, so the calls
    // below get past the check that rejected the call above.
    ctx.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    assertEquals("E_BILLING_NO_PRODUCT", call { module.purchaseProduct("unknown", it) }.rejection)
    // The stand-in store offers no products, so the flow ends there and frees the purchase slot.
    assertEquals("E_BILLING_NO_PRODUCT", call(module::purchasePremium).rejection)
    assertEquals("E_BILLING_NO_PRODUCT", call(module::purchasePremium).rejection)
  }

  @Test
  fun ownedPurchasesListOnlyKnownProductsAndPremiumIsFoundAmongThem() {
    // The first purchase's product id is not one the module knows; the second is the premium id
    // and sets purchaseTime to 5.
    PaidForTests.own(
      """{"productIds":["other_app_item"],"purchaseToken":"x","purchaseState":1}""",
      """{"productIds":["side_plus_premium"],"purchaseToken":"p","purchaseTime":5,"purchaseState":1}""",
    )
    val owned = (call(module::queryOwnedPurchases).value as WritableArray).toArrayList()
    assertEquals(listOf("p"), owned.map { (it as ReadableMap).toHashMap()["purchaseToken"] })
    val premium = (call(module::queryOwnedPremiumPurchase).value as ReadableMap).toHashMap()
    assertEquals("side_plus_premium", premium["productId"])
    // The bridge map stores numbers as doubles, so the JSON value 5 comes back as 5.0.
    assertEquals(5.0, premium["purchaseTime"])
  }
}
