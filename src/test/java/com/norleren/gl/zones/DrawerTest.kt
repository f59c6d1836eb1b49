/*
 * Tests the drawer's ten group rows, what each row opens, and the Places group as the zones change
 * on the server. `group` builds a fresh group view from the adapter, and clicking it runs that
 * view's own listener. `places` returns the place rows of group 1 from child 1 on, skipping child
 * 0, the row ZonesTest clicks to add a place. `opened` takes the next started activity from
 * Robolectric's queue and names it by class or by URI scheme. Row 0 of a place moves the map to
 * the zone, and row 1 deletes the zone after a confirmation.
 */
package com.norleren.gl.zones

import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.AboutActivity
import com.norleren.gl.EditActivity
import com.norleren.gl.FaqActivity
import com.norleren.gl.FrontEnd.PremiumTeaserDialog
import com.norleren.gl.MainActivity
import com.norleren.gl.MembersActivity
import com.norleren.gl.QRActivity
import com.norleren.gl.Screens
import com.norleren.gl.SubscriptionActivity
import com.norleren.gl.model.Geozone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The drawer (DrawerListAdapter): its rows, and the places it lists as the zone store changes. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private val home = Geozone("Home", LatLng(55.70, 37.50), 150.0)

    @After
    fun leave() {
        Screens.app.familyState = -2
    }

    /**
     * With a null convertView the adapter inflates a new view on each call, so a click acts on a
     * view that has not been reused.
     */
    private fun group(ma: MainActivity, i: Int) = ma.drawerListView.let { it.expandableListAdapter.getGroupView(i, false, null, it) }

    private fun places(ma: MainActivity) = ma.drawerListView.let { list ->
        val a = list.expandableListAdapter
        (1 until a.getChildrenCount(1)).map { a.getChildView(1, it, false, null, list) as ViewGroup }
    }

    /**
     * Each call consumes one started intent. A wrapper such as a chooser is unwrapped through
     * EXTRA_INTENT. An intent without a component gives its data scheme instead, so the support
     * row's mail intent reads "mailto".
     */
    private fun opened(): String? = shadowOf(Screens.app).nextStartedActivity?.let {
        (it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it).run { component?.className ?: data?.scheme }
    }

    @Test
    fun rowsOpenTheirScreens() {
        val f = TestFamily(zones = mapOf("-a" to home))
        val ma = f.main()
        f.map(ma)
        // Only the first text of each group view is compared, so any icons or other text after the
        // title do not matter.
        val titles = (0..9).map { i -> texts(group(ma, i)).first() }
        assertEquals(listOf("Family", "Places", "Family chat", "Baby monitor", "Web version", "Settings", "Premium",
                "Help", "About", "Tech support"), titles)
        // Pairs each group index with the screen it should open; Places (1), Family chat (2), Baby
        // monitor (3) and Tech support (9) are checked separately below.
        val screens = listOf(0 to MembersActivity::class, 4 to QRActivity::class, 5 to EditActivity::class,
                6 to SubscriptionActivity::class, 7 to FaqActivity::class, 8 to AboutActivity::class)
        for ((i, screen) in screens) {
            group(ma, i).performClick()
            assertEquals(screen.java.name, opened())
        }
        group(ma, 9).performClick()
        assertEquals("mailto", opened())
        // On a free family the Baby monitor row shows the PremiumTeaserDialog instead of opening a
        // screen.
        group(ma, 3).performClick()
        idle()
        assertTrue(ma.fragmentManager.fragments.any { it is PremiumTeaserDialog })
        group(ma, 2).performClick()
        idle()
        assertFalse(ma.chatFragment.isHidden)
    }

    @Test
    fun premiumHidesItsRows() {
        val f = TestFamily()
        val ma = f.main()
        f.premium()
        // With premium, the Baby monitor row is no longer a plain TextView and the Premium row
        // shows no text.
        assertTrue(group(ma, 3) !is TextView && texts(group(ma, 6)).isEmpty())
    }

    @Test
    fun placesFollowTheZoneStore() {
        val f = TestFamily(zones = mapOf("-a" to home))
        val ma = f.main()
        val map = f.map(ma)
        // Place rows carry a bullet (U+2022) before the zone name.
        assertEquals(listOf("\u2022 Home"), places(ma).map { texts(it).first() })
        places(ma)[0].getChildAt(0).performClick()
        assertEquals(home.center, map.cameraPosition.target)
        // Another parent adds a place: the server's zones reach the store, and the drawer hears of it.
        f.family.child("geofences").child("-b").setValue(Geozone("School", LatLng(55.71, 37.52), 200.0))
        idle()
        assertEquals(listOf("\u2022 Home", "\u2022 School"), places(ma).map { texts(it).first() })

        places(ma)[0].getChildAt(1).performClick()
        // Accepts the delete confirmation shown for the first place, Home with key "-a".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(setOf("-b"), f.stored().keys)
        assertEquals(setOf("-b"), f.app.geozones.keys)
        // A delete sends one 202 command whose value is the deleted key.
        assertEquals(listOf(202 to "-a"), f.commands())
        assertEquals(listOf("\u2022 School"), places(ma).map { texts(it).first() })
    }
}
