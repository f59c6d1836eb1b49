package com.norleren.gl.premium

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import com.android.vending.billing.FakeBillingService
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norleren.gl.KGL
import com.norleren.gl.Screens
import com.norleren.gl.SubscriptionActivity
import com.norleren.gl.premium.Prem.app
import com.norleren.gl.premium.Prem.idle
import com.norleren.gl.premium.Prem.texts
import com.norleren.gl.premium.Prem.waitFor
import gl.kid.alert.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The paywall: its offer from remote config, the purchase flows through the store, and nothing paid here. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private fun open(): SubscriptionActivity = Screens.start(Intent(app, SubscriptionActivity::class.java))

    private fun SubscriptionActivity.button(row: Int) = window.decorView.findViewWithTag<Button>(row)

    private fun assertNothingPaid(paywall: SubscriptionActivity) {
        assertFalse(paywall.isFinishing)
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(paywall).resultCode)
        assertFalse(KGL.isPremium || KGL.isPremiumActive)
    }

    @Test
    fun showsTheOfferAndAPurchaseTheStoreCancelsLeavesTheFamilyFree() {
        Prem.mainScreen()
        Prem.storeInstalled()
        val paywall = open()
        val shown = texts(paywall.window.decorView)
        assertTrue(shown.containsAll(listOf("Whole family\n add every member", "$1.99 / month", "$14.99 / year, save 37%")))
        // the seven rows fit the window: the last one (the buy button) ends inside it
        val buy = paywall.button(6)
        assertTrue(IntArray(2).also { buy.getLocationInWindow(it) }[1] + buy.height <= paywall.window.decorView.height)
        // the year starts chosen (white border); choosing the month moves the border
        assertTrue(paywall.button(5).background is GradientDrawable)
        paywall.button(4).performClick()
        assertTrue(paywall.button(4).background is GradientDrawable)
        assertFalse(paywall.button(5).background is GradientDrawable)
        // the label over the buy button alternates with "Try it"
        waitFor("the try label") { texts(paywall.window.decorView).contains(app.getString(R.string.word_try)) }

        val toasts = ShadowToast.shownToastCount()
        paywall.button(6).performClick()
        idle()
        val request = shadowOf(paywall).lastIntentSenderRequest!!
        assertEquals(123, request.requestCode)
        request.send()
        val store = Screens.next<android.app.Activity>()!!
        shadowOf(paywall).callOnActivityResult(request.requestCode, shadowOf(store).resultCode, shadowOf(store).resultIntent)
        idle()
        // the user cancelled in the store: no message, nothing paid
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertNothingPaid(paywall)
    }

    @Test
    fun withoutTheStoreBuyingSaysTheServiceIsNotAvailable() {
        Prem.mainScreen()
        val paywall = open()
        paywall.button(6).performClick()
        idle()
        assertEquals("Service not available. Check internet connection", ShadowToast.getTextOfLatestToast())
        assertNothingPaid(paywall)
    }

    @Test
    fun lifetimeOfferBuysTheOneTimeItemAndAnOwnedButUnsignedPurchaseIsRefused() {
        val config = FirebaseRemoteConfig.getInstance()
        config.setValueForTest("lifetime_enabled", "true")
        try {
            val main = Prem.mainScreen()
            Prem.storeInstalled()
            // the drawer's premium row opens the paywall
            main.drawer.openDrawer(android.view.Gravity.START, false)
            idle()
            (main.findViewById<android.view.View>(R.id.premium_text).parent as android.view.View).performClick()
            val paywall = Screens.next<SubscriptionActivity>()!!
            val shown = texts(paywall.window.decorView)
            assertTrue(shown.containsAll(listOf("Walkie-talkie\n talk to the family in one tap", "Buy for $19.99")))
            assertFalse(shown.any { it.endsWith("/ month") })
            // buying asks the store for the one-time item (its own request code)
            paywall.button(6).performClick()
            idle()
            val request = shadowOf(paywall).lastIntentSenderRequest!!
            assertEquals(124, request.requestCode)
            // a store answer without data is a failed purchase
            shadowOf(paywall).callOnActivityResult(124, android.app.Activity.RESULT_CANCELED, null)
            assertEquals(app.getString(R.string.message_purchase_failed), ShadowToast.getTextOfLatestToast())
            // the store says the item is owned: the app looks it up, and the store's unsigned purchase is refused
            FakeBillingService.setPurchaseForTest("inapp", "YOUR_ONE_TIME_SKU", "token-".repeat(8))
            val dialog = ShadowDialog.getLatestDialog()
            val toasts = ShadowToast.shownToastCount()
            paywall.button(6).performClick()
            Thread.sleep(1000)
            idle()
            assertSame(dialog, ShadowDialog.getLatestDialog())
            assertEquals(toasts, ShadowToast.shownToastCount())
            assertNothingPaid(paywall)
        } finally {
            config.setDefaults(R.xml.remote_config_defaults)
            FakeBillingService.setPurchaseForTest("inapp", "YOUR_ONE_TIME_SKU", null)
        }
    }
}
