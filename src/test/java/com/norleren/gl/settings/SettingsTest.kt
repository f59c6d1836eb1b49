/*
 * Robolectric tests, with native graphics, for the settings screen, EditActivity, checking what
 * each setting changes elsewhere. settings() builds the screen through a Robolectric controller,
 * so a test can pause and stop it to make it save, and user() reads one field of the signed-in
 * user's server record. Every test starts with Fam.enter, giving a fresh family with this phone as
 * a parent or a kid. The covered settings are name and phone, the photo, notification options, map
 * options, update distance, the baby monitor, history and the privacy manager. signOut and
 * signedOut are shared by the three sign-out tests.
 */
package com.norleren.gl.settings

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.*
import com.norleren.gl.backend.UserData
import com.norleren.gl.maps.YandexMapController
import com.onesignal.OneSignal
import gl.kid.alert.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The settings screen (drawer's "Settings"): what each setting does once changed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val app get() = Screens.app

    /**
     * The controller's setup runs create, start and resume, and the controller is kept so tests
     * can call pause and stop later.
     */
    private fun settings() = Robolectric.buildActivity(EditActivity::class.java, Intent(app, EditActivity::class.java)).setup()

    /**
     * Views are clicked in the order given, which matters where a later switch disables earlier
     * options.
     */
    private fun EditActivity.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }

    private fun user(field: String) = Fam.read("users/${app.userId}/$field")

    @Test
    fun nameAndPhoneAreSavedAndSentOnLeaving() {
        Fam.enter()
        val screen = settings()
        screen.get().findViewById<TextView>(R.id.name).text = "Ann Lee"
        screen.get().findViewById<TextView>(R.id.phone).text = "+1 555 0100"
        // Name and phone reach the server only when the screen stops, so both are read after pause
        // and stop.
        screen.pause().stop()
        assertEquals(listOf("Ann Lee", "+1 555 0100"), listOf(user("name"), user("phoneNumber")))
        assertEquals("Ann Lee sent a photo:", KGL.photoMessage)
    }

    @Test
    fun placeholderPhotoIsCroppedRoundUploadedAndAnnounced() {
        val key = Fam.enter()
        val pushId = UUID.randomUUID().toString()
        Fam.join(key, "Kid", pushId)
        // Starting the sync lets the app learn of the joined kid, whose pushId the upload
        // announcement must name.
        app.startGeofenceSync() // the family as the app knows it on its start
        val screen = settings().get()
        screen.click(R.id.photo)
        Fam.idle()
        val list = (screen.fragmentManager.findFragmentByTag("picker").view as ViewGroup).getChildAt(0) as RecyclerView
        // The RecyclerView is measured and laid out by hand so that it creates view holders.
        // Without this, findViewHolderForAdapterPosition has none to return.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        Fam.waitFor("the upload's announcement") {
            // The wait ends when a posted OneSignal notification has 327 as its data "t" value and
            // mentions the kid's pushId.
            OneSignal.postedNotifications.any { it.optJSONObject("data")?.optInt("t") == 327 && it.toString().contains(pushId) }
        }
        // where the family's phones read it (MemberPhoto)
        val bytes = FirebaseStorage.getInstance().getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com")
                .child(key).child(app.userId).getBytes(1L shl 20).result!!
        val photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(256, photo.width)
        // Shifting right by 24 (ushr 24) gives the alpha byte. The corner is transparent (0) and
        // the middle opaque (0xff), so the 256-pixel image was cropped round.
        assertEquals(listOf(0, 0xff), listOf(photo.getPixel(0, 0) ushr 24, photo.getPixel(128, 128) ushr 24)) // round
    }

    @Test
    fun notificationsAndWalkieTalkieReachTheServerRecord() {
        Fam.enter()
        val screen = settings()
        val options = intArrayOf(R.id.sound_checkbox, R.id.vibrate_checkbox, R.id.checkBox4, R.id.system_sounds)
        // The four options start on, so one click each turns them all off.
        screen.get().click(*options)
        assertEquals(listOf(false, false, false, false), listOf(UserData.isSoundOn, UserData.isVibrateOn, UserData.oopsEnabled, UserData.useSystemSounds))
        screen.get().click(R.id.notifications_switch, R.id.walkie_talkie_switcher)
        // Once notifications and the walkie-talkie are switched off, all four option boxes are
        // disabled.
        assertTrue(options.none { screen.get().findViewById<View>(it).isEnabled })
        screen.pause().stop()
        // The server record holds notifOn as the number 0 and wtEnabled as false.
        assertEquals(listOf(0L, false), listOf(user("notifOn"), user("wtEnabled")))
    }

    @Test
    fun mapScreenSettingsTakeEffectOnTheMapScreen() {
        Fam.enter()
        val map = Fam.open<MainActivity>()
        val screen = settings().get()
        screen.click(R.id.checkBox)
        // Hiding the zoom buttons takes effect at once on the already open map screen.
        assertEquals(View.GONE, map.findViewById<View>(R.id.zoom_buttons).visibility)
        screen.click(R.id.checkBox2, R.id.popup_animation, R.id.show_add_member, R.id.map_source_yandex)
        // These changes finish the open map screen, so the next one is created with them.
        assertTrue(map.isFinishing)
        screen.onBackPressed()
        val again = Screens.next<MainActivity>()!!
        assertTrue(again.mapController is YandexMapController)
        // On the restarted screen, the volume-up key is consumed, the member menu has animation
        // style 0 and the add-member button is hidden. Each follows from one of the boxes clicked
        // above.
        assertTrue(again.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(0, again.memberMenu.animationStyle)
        assertEquals(View.GONE, again.findViewById<View>(R.id.show_add_member).visibility)
    }

    @Test
    fun updateDistanceShowsFeetHereAndIsStoredInMetres() {
        Fam.enter()
        val screen = settings().get()
        val seek = screen.findViewById<SeekBar>(R.id.seekBar)
        seek.progress = 4
        // Setting the progress does not end a drag, so the stop callback is called by hand. At
        // progress 4, the label reads about 1500 feet while UserData stores 500 metres.
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertEquals("≈1500 feet", screen.findViewById<TextView>(R.id.meters_view).text.toString())
        assertEquals(500, UserData.addUpdatesInterval)
    }

    @Test
    fun babyMonitorAsksForTheMicrophoneAndIsOffWithoutIt() {
        Fam.enter()
        val screen = settings().get()
        screen.click(R.id.switch1)
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(RECORD_AUDIO, request.requestedPermissions[0])
        // Answering the request with a denial leaves the switch unchecked and the radio off in
        // UserData.
        screen.onRequestPermissionsResult(request.requestCode, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(screen.findViewById<CompoundButton>(R.id.switch1).isChecked || UserData.isRadioOn)
    }

    @Test
    fun kidCannotSwitchTheBabyMonitorOffNorSeeParentsSettings() {
        Fam.enter(kid = true)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // The radio is turned on before the screen opens. For a kid it then shows checked but
        // disabled.
        UserData.isRadioOn = true
        val screen = settings().get()
        val radio = screen.findViewById<CompoundButton>(R.id.switch1)
        assertTrue(radio.isChecked && !radio.isEnabled)
        for (id in listOf(R.id.privacy_manager, R.id.history_switch)) assertEquals(View.GONE, screen.findViewById<View>(id).visibility)
        // A kid's options menu has no logout item.
        assertNull(shadowOf(screen).optionsMenu?.findItem(R.id.logout_button))
    }

    @Test
    fun parentsHistoryIsOffAWeekAfterLastUseAndPrivacyManagerOpens() {
        val key = Fam.enter()
        // History was last used 8 days ago, more than a week, so the switch opens off.
        Fam.db.child("families/$key/hls").setValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        Fam.idle()
        val screen = settings().get()
        val history = screen.findViewById<CompoundButton>(R.id.history_switch)
        assertFalse(history.isChecked)
        history.performClick()
        // Turning history on writes a timestamp from the last minute to hls, and sets historyOn to
        // 1 on the user record.
        assertTrue(Fam.read("families/$key/hls") as Long > System.currentTimeMillis() - 60_000)
        assertEquals(1L, user("historyOn"))
        screen.click(R.id.privacy_manager)
        assertEquals(PrivacyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun signOut(deleteAccount: Boolean) {
        val screen = settings().get()
        shadowOf(screen).clickMenuItem(R.id.logout_button)
        Fam.idle()
        // The dialog's buttons sit in its own window, not in the activity's view tree, so its
        // decor view is searched.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // The account-deletion choice has to be clicked before confirming with yes.
        if (deleteAccount) Fam.click(dialog, app.getString(R.string.and_delete_account))
        Fam.click(dialog, app.getString(android.R.string.yes))
        Fam.idle()
        assertTrue(screen.isFinishing)
    }

    private fun signedOut() {
        // A signed-out app has familyState -2 and starts the splash screen.
        assertEquals(-2, app.familyState)
        assertEquals("com.norleren.gl.SplashScreen", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun signOutLeavesTheFamilyOnThisPhoneOnly() {
        val key = Fam.enter()
        val uid = app.userId
        signOut(deleteAccount = false)
        signedOut()
        // Without deletion, the membership on the server is still true.
        assertEquals(true, Fam.read("families/$key/members2/$uid"))
    }

    @Test
    fun signOutWithDeletionRemovesTheMembershipAndRecord() {
        val key = Fam.enter()
        val uid = app.userId
        signOut(deleteAccount = true)
        signedOut()
        assertNull(Fam.read("families/$key/members2/$uid"))
        assertNull(Fam.read("users/$uid"))
    }

    @Test
    fun signOutIsOfferedOnceTheServerNoLongerLetsThisUserRead() {
        val key = Fam.enter()
        Fam.open<MainActivity>()
        // Once reads of the family path are refused, the map screen offers a sign-out dialog.
        FirebaseDatabase.getInstance().denyAccess("families/$key")
        Fam.idle()
        Fam.click(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.sign_out))
        // Signing out from that dialog starts the settings screen, which is taken here before the
        // signed-out checks.
        Screens.next<EditActivity>()
        signedOut()
    }
}
