package com.norleren.gl.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.EditActivity
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.PrivacyActivity
import com.norleren.gl.Screens
import com.norleren.gl.backend.UserData
import com.norleren.gl.maps.MapController2
import com.onesignal.OneSignal
import gl.kid.alert.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** The settings screen (drawer's "Settings"): what each setting does once changed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val app get() = Screens.app

    private fun settings(intent: Intent = Intent(app, EditActivity::class.java)): ActivityController<EditActivity> =
            Robolectric.buildActivity(EditActivity::class.java, intent).setup().also { Fam.idle() }

    private fun <T : View> EditActivity.view(id: Int): T = findViewById<T>(id)

    private fun user(field: String) = Fam.read("users/${app.userId}/$field")

    @Test
    fun nameAndPhoneAreSavedAndSentOnLeaving() {
        Fam.enter()
        val screen = settings()
        screen.get().view<TextView>(R.id.name).text = "Ann Lee"
        screen.get().view<TextView>(R.id.phone).text = "+1 555 0100"
        screen.pause().stop()
        Fam.idle()
        assertEquals("Ann Lee", user("name"))
        assertEquals("+1 555 0100", user("phoneNumber"))
        assertEquals("Ann Lee", UserData.userName)
        assertEquals("Ann Lee sent a photo:", KGL.photoMessage)
    }

    @Test
    fun placeholderPhotoIsCroppedRoundUploadedAndAnnounced() {
        val key = Fam.enter()
        val pushId = java.util.UUID.randomUUID().toString()
        Fam.join(key, "Kid", pushId)
        app.startGeofenceSync() // the family as the app knows it on its start
        val screen = settings().get()
        screen.view<View>(R.id.photo).performClick()
        Fam.idle()
        val list = (screen.fragmentManager.findFragmentByTag("picker").view as android.view.ViewGroup).getChildAt(0) as RecyclerView
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        Fam.waitFor("the upload's announcement") {
            OneSignal.postedNotifications.any { it.optJSONObject("data")?.optInt("t") == 327 && it.toString().contains(pushId) }
        }
        // the family's phones read it where MemberPhoto looks
        val bytes = FirebaseStorage.getInstance().getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com")
                .child(key).child(app.userId).getBytes(1L shl 20).result!!
        val photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(256, photo.width)
        assertEquals(0, photo.getPixel(0, 0) ushr 24) // outside the circle
        assertEquals(0xff, photo.getPixel(128, 128) ushr 24)
    }

    @Test
    fun notificationsSwitchTakesItsOptionsAndTheServerRecordAlong() {
        Fam.enter()
        val controller = settings()
        val screen = controller.get()
        for (id in listOf(R.id.sound_checkbox, R.id.vibrate_checkbox, R.id.checkBox4, R.id.system_sounds))
            screen.view<CheckBox>(id).performClick()
        assertEquals(listOf(false, false, false, false), listOf(UserData.isSoundOn, UserData.isVibrateOn, UserData.oopsEnabled, UserData.useSystemSounds))
        screen.view<CompoundButton>(R.id.notifications_switch).performClick()
        assertFalse(UserData.isNotificationsOn)
        assertTrue(listOf(R.id.sound_checkbox, R.id.vibrate_checkbox, R.id.checkBox4, R.id.system_sounds).none { screen.view<View>(it).isEnabled })
        controller.pause().stop()
        Fam.idle()
        assertEquals(0L, user("notifOn"))
    }

    @Test
    fun mapSettingsReachTheMapScreen() {
        Fam.enter()
        val map = Screens.start<MainActivity>(Intent(app, MainActivity::class.java))
        val screen = settings().get()
        screen.view<CheckBox>(R.id.checkBox).performClick()
        assertEquals(View.GONE, map.findViewById<View>(R.id.zoom_buttons).visibility)
        screen.view<CheckBox>(R.id.checkBox2).performClick()
        screen.view<View>(R.id.map_source_yandex).performClick()
        assertTrue(map.isFinishing)
        screen.onBackPressed()
        val again = Screens.next<MainActivity>()!!
        Fam.idle()
        assertTrue(again.mapController is MapController2)
        assertTrue(again.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    }

    @Test
    fun updateDistanceShowsFeetHereAndIsStoredInMetres() {
        Fam.enter()
        val screen = settings().get()
        val seek = screen.view<SeekBar>(R.id.seekBar)
        seek.progress = 4
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertEquals("≈1500 feet", screen.view<TextView>(R.id.meters_view).text.toString())
        assertEquals(500, UserData.addUpdatesInterval)
    }

    @Test
    fun babyMonitorAsksForTheMicrophoneAndIsOffWithoutIt() {
        Fam.enter()
        val screen = settings().get()
        screen.view<CompoundButton>(R.id.switch1).performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])
        screen.onRequestPermissionsResult(shadowOf(screen).lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(screen.view<CompoundButton>(R.id.switch1).isChecked)
        assertFalse(UserData.isRadioOn)
    }

    @Test
    fun kidCannotSwitchTheBabyMonitorOffNorSeeParentsSettings() {
        Fam.enter(kid = true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        UserData.isRadioOn = true
        val screen = settings().get()
        val radio = screen.view<CompoundButton>(R.id.switch1)
        assertTrue(radio.isChecked && !radio.isEnabled)
        for (id in listOf(R.id.privacy_manager, R.id.history_switch)) assertEquals(View.GONE, screen.view<View>(id).visibility)
        assertNull(shadowOf(screen).optionsMenu?.findItem(R.id.logout_button))
    }

    @Test
    fun historyIsOffAWeekAfterLastUseAndSwitchingItOnStampsTheFamily() {
        val key = Fam.enter()
        Fam.db.child("families/$key/hls").setValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        Fam.idle()
        val controller = settings()
        val history = controller.get().view<CompoundButton>(R.id.history_switch)
        assertFalse(history.isChecked)
        history.performClick()
        Fam.idle()
        assertTrue(Fam.read("families/$key/hls") as Long > System.currentTimeMillis() - 60_000)
        assertEquals(1L, user("historyOn"))
    }

    @Test
    fun walkieTalkieAndPlusButtonAndPrivacyManager() {
        Fam.enter()
        val screen = settings().get()
        screen.view<CompoundButton>(R.id.walkie_talkie_switcher).performClick()
        Fam.idle()
        assertEquals(false, user("wtEnabled"))
        screen.view<CompoundButton>(R.id.show_add_member).performClick()
        assertFalse(UserData.plusBtnEnabled)
        screen.view<View>(R.id.privacy_manager).performClick()
        assertEquals(PrivacyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun signOut(screen: EditActivity, deleteAccount: Boolean) {
        shadowOf(screen).clickMenuItem(R.id.logout_button)
        Fam.idle()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        if (deleteAccount) Fam.click(dialog, app.getString(R.string.and_delete_account))
        Fam.click(dialog, app.getString(android.R.string.yes))
        Fam.idle()
    }

    @Test
    fun signOutLeavesTheFamilyOnThisPhoneOnly() {
        val key = Fam.enter()
        val uid = app.userId
        val screen = settings().get()
        signOut(screen, deleteAccount = false)
        assertEquals(-2, app.familyState)
        assertTrue(screen.isFinishing)
        assertEquals("com.norleren.gl.SplashScreen", shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(true, Fam.read("families/$key/members2/$uid"))
    }

    @Test
    fun signOutWithDeletionRemovesTheMembershipAndRecord() {
        val key = Fam.enter()
        val uid = app.userId
        signOut(settings().get(), deleteAccount = true)
        assertNull(Fam.read("families/$key/members2/$uid"))
        assertNull(Fam.read("users/$uid"))
        assertEquals(-2, app.familyState)
    }

    @Test
    fun signOutFromTheDatabaseErrorDialogGoesStraightOut() {
        Fam.enter()
        settings(Intent(app, EditActivity::class.java).putExtra("action", "logout"))
        assertEquals(-2, app.familyState)
        assertNotNull(shadowOf(app).nextStartedActivity)
    }
}
