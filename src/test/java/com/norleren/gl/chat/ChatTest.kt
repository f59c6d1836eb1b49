/*
 * Drives the family chat and the movements log through the app's real screens under Robolectric.
 * Each test first calls joinFamily, which signs this install in to a new family with Bob and sets
 * key and bob; every helper that builds a path from them throws until it has run. Tests then act
 * as Bob's device by writing under msg/<key> or enlv/<key>, by uploading to storage or by posting
 * a push, and check what follows. They read rows built by the list adapter, menu items, stored
 * values and OneSignal.postedNotifications. Work that finishes off the main thread, such as
 * picture loads, push retries and service replies, is awaited with waitFor, which keeps running
 * the main looper until a condition holds.
 */
package com.norleren.gl.chat

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.RemoteInput
import android.support.v4.view.GravityCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.text.format.DateUtils
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.DirectAnswerService
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.Screens
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.UserData
import com.norleren.gl.model.Family
import com.norleren.gl.model.Member
import com.onesignal.OneSignal
import gl.kid.alert.R
import org.json.JSONObject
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Family chat and the movements log (issue 10), through the app's own screens, database and pushes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    /**
     * A getter, so every use reads the application of the running test instead of one captured
     * when this object was built.
     */
    private val app get() = Screens.app
    /**
     * Fresh for each test. It is also the last part of the database paths msg/<key> and
     * enlv/<key>, and the storage folder that pictures go in.
     */
    private lateinit var key: String
    /**
     * Bob's member id, "b" plus the family key, so it differs from one family to the next.
     */
    private lateinit var bob: String
    /**
     * Random for each test instance. Tests find pushes meant for Bob by searching a push's JSON
     * for this value.
     */
    private val bobPushId = UUID.randomUUID().toString()

    /** This install signed in, in a new family with one other member, Bob. */
    private fun joinFamily(kid: Boolean = false, bobsPushId: String? = bobPushId) {
        // A fresh process and install: no settings, watchers or open chat left by other tests.
        UserData.clear()
        KGL.memberWatchers.clear()
        // Left true, this flag would hide chat notifications:
        // chatScreenClearsTheChatNotificationAndKeepsPushesQuietWhileShown expects no notification
        // while it holds.
        ChatActivity.isVisible = false
        // currentUser is read with !! three lines down, without waiting on a task, so this sign-in
        // must have set the user by the time it returns, or joinFamily throws.
        FirebaseAuth.getInstance().signInAnonymously()
        // "c" plus the first 12 hex digits of a UUID with its dashes removed, 13 characters in
        // all, for example "c3f2a9b0c1d2e".
        key = "c" + UUID.randomUUID().toString().replace("-", "").take(12)
        bob = "b$key"
        // Messages this install sends are checked against app.userId, so the user id has to be the
        // signed-in uid.
        app.user.id = FirebaseAuth.getInstance().currentUser!!.uid
        app.user.setName("Ann Lee")
        // A Boolean; kidsHaveNoDeleteAll passes true to get a kid account.
        app.user.role = kid
        app.user.famKey = key
        app.family = Family.getNewFamily(key, app)
        app.familyState = 0
        // Id, name, role and family are all set before this call, so the start work it posts sees
        // them. bobPushes later needs app.user.pushId to be non-null.
        app.onUserSignedIn()
        ShadowLooper.idleMainLooper() // KGL's start done (its push-id announcement sent)
        // Bob joins only after KGL's start has run. His push id may be null, and
        // aPushRetryDoesNotStoreTheMessageAgain passes one that pushes refuse.
        app.family += Member().apply { id = bob; setName("Bob Lee"); pushId = bobsPushId }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Adds a child under a new push key with the fields a chat or movements entry has. When no
     * time is given, every entry gets the same fixed timestamp.
     */
    private fun serverWrites(path: String, from: String, text: String, time: Long = 1_600_000_000_000L) =
        DatabaseManager.reference.child(path).push().setValue(mapOf("id" to from, "message" to text, "timestamp" to time))

    /**
     * Null both when nothing is stored under the path and when the read is refused. The delete
     * test relies on the first case.
     */
    private fun read(path: String): Any? = Screens.snapshot(DatabaseManager.reference.child(path))?.value

    /**
     * Keeps only the message maps, dropping their push keys. Gives an empty list when nothing is
     * stored or the value is not a map. Callers depend only on the count, single() or membership,
     * not on order.
     */
    @Suppress("UNCHECKED_CAST")
    private fun messages(path: String) = ((read(path) as? Map<String, Map<String, Any?>>)?.values ?: emptyList<Map<String, Any?>>())

    /**
     * Starts the chat as its own activity, not inside the main screen, through create, start and
     * resume.
     */
    private fun openChat(): ChatActivity = Screens.start(Intent(app, ChatActivity::class.java))

    private fun list(activity: Activity) = activity.findViewById<ListView>(R.id.list_of_messages)

    /** Each row as the list's adapter builds it for the list, top to bottom. */
    private fun rows(activity: Activity): List<View> {
        val list = list(activity)
        // Each row is built fresh with a null convertView, so every adapter item is counted,
        // including ones the ListView never laid out.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    /**
     * Null for a row that has no message_text view; shownTexts drops such rows.
     */
    private fun text(row: View) = row.findViewById<TextView>(R.id.message_text)?.text?.toString()

    private fun shownTexts(activity: Activity) = rows(activity).mapNotNull { text(it) }

    /** Waits (up to 5 s) for work on other threads, running the main thread meanwhile. */
    private fun waitFor(what: String, done: () -> Boolean) = Screens.waitFor(what, 5, done)

    private fun menu(activity: Activity): Menu {
        // Menu inflation can be posted to the main thread, so it runs first. The Toolbar's menu is
        // preferred, and the shadow's options menu is the fallback.
        ShadowLooper.idleMainLooper()
        return activity.findViewById<Toolbar>(R.id.toolbar)?.menu ?: shadowOf(activity).optionsMenu
    }

    private fun select(activity: Activity, id: Int) {
        // Dispatches the item the way the framework does for an options menu, so the activity's
        // own handler runs. An id missing from the menu gives findItem a null item.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(id))
        ShadowLooper.idleMainLooper()
    }

    private fun confirm() {
        (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun chatNotification(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(15030894)

    /** Bob's device sends a chat text: the push reaches this install through OneSignal. */
    private fun bobPushes(text: String) {
        // The push is addressed to this install's own push id, so it comes back here as a chat
        // push from Bob.
        val ownId = app.user.pushId!!
        // The text goes into the JSON unescaped, so it must not contain a double quote or a
        // backslash. The data fields carry Bob's id in "id" and the text in "v".
        OneSignal.postNotification(JSONObject("""{"include_player_ids":["$ownId"],"collapse_id":"chat_1",
            "contents":{"en":"$text"},"data":{"id":"$bob","v":"$text","t":0}}"""), null)
        // Runs the notification handling posted to the main thread before the test checks for it.
        ShadowLooper.idleMainLooper()
    }

    /**
     * A solid-colour PNG of the given size. Tests tell pictures apart by their width or their
     * centre pixel colour.
     */
    private fun png(width: Int, height: Int, color: Int) = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A picture as a member's phone uploads it (chat pictures and avatars share the family's folder). */
    private fun upload(name: String, bytes: ByteArray) = FirebaseStorage.getInstance().reference.child(key).child(name).putBytes(bytes)

    /**
     * False for a null drawable or one that is not a BitmapDrawable. Pictures count as shown only
     * once they are scaled to the bubble width, so a 640- or 400-pixel source no longer matches
     * its own width.
     */
    private fun shows(image: ImageView, width: Int) = (image.drawable as? BitmapDrawable)?.bitmap?.width == width

    private fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        // Searches depth-first in child order and returns the first view whose text matches
        // exactly.
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun drawerOpensTheChatInPlaceOfTheMapAndBackReturns() {
        joinFamily()
        val main: MainActivity = Screens.start(Intent(app, MainActivity::class.java))
        main.drawer.openDrawer(GravityCompat.START)
        ShadowLooper.idleMainLooper()
        find(main.drawerListView, "Family chat")!!.performClick()
        // Advances the clock by 200 ms, so tasks posted with delays up to that also run, such as
        // the drawer closing and the fragment switch.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // In place: no chat screen is started over the main screen.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == ChatActivity::class.java.name })
        assertTrue(main.chatFragment.isVisible)
        assertEquals("Family chat", main.titleView.text.toString())
        // The same static flag is expected to be true when the chat shows as a fragment inside the
        // main screen.
        assertTrue(ChatActivity.isVisible)
        assertFalse(main.drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(main.googleMapFragment!!.isHidden)
        // The back arrow in the toolbar returns to the map.
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(main.chatFragment.isVisible)
        assertFalse(main.googleMapFragment!!.isHidden)
        assertFalse(ChatActivity.isVisible)
        assertEquals("", main.titleView.text.toString())
        // Reopened on the movements log, it keeps that title; the system back returns to the map too.
        ChatModeSwitcher.showFamilyChat(main)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // The switch to the movements log is expected to survive both hiding the chat and opening
        // it again.
        select(main, R.id.transfer_btn)
        assertEquals("Movements", main.titleView.text.toString())
        main.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertFalse(main.chatFragment.isVisible)
        ChatModeSwitcher.showFamilyChat(main)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals("Movements", main.titleView.text.toString())
    }

    @Test
    fun chatScreenClearsTheChatNotificationAndKeepsPushesQuietWhileShown() {
        joinFamily()
        bobPushes("Are you home?")
        assertEquals("Are you home?", chatNotification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Sending the notification's intent only records the start, so the chat is built from that
        // recorded intent on the next lines.
        chatNotification()!!.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, opened.component!!.className)
        // Built by hand from the notification's own intent, so the chat sees exactly what the
        // notification sends.
        val screen = Robolectric.buildActivity(ChatActivity::class.java, opened).setup()
        ShadowLooper.idleMainLooper()
        assertNull(chatNotification())
        assertTrue(ChatActivity.isVisible)
        assertEquals("Family chat", screen.get().supportActionBar!!.title)
        bobPushes("Dinner at 7")
        assertNull(chatNotification())
        // Pause alone clears isVisible: after it, pushes notify again even though the activity is
        // not destroyed.
        screen.pause()
        assertFalse(ChatActivity.isVisible)
        bobPushes("Dinner at 8")
        assertNotNull(chatNotification())
    }

    @Test
    fun readsTheNewestMessagesLiveAndPullsOlderOnes() {
        joinFamily()
        val me = app.userId
        val start = 1_600_000_000_000L
        // Entries with an even i are from Bob and odd ones from this user, one minute apart. For
        // example, m16 is Bob's and m17 is this user's.
        for (i in 1..40) serverWrites("msg/$key", if (i % 2 == 0) bob else me, "m$i", start + i * 60_000L)
        upload(bob, png(64, 64, Color.BLUE)) // Bob's photo
        val chat = openChat()
        // Only the newest 25 of the 40 are shown at first: m16 to m40.
        assertEquals((16..40).map { "m$it" }, shownTexts(chat))
        val rows = rows(chat)
        // Own messages sit on the right, Bob's on the left; each row has the sender's photo, date and time.
        fun onRight(row: View) = (row.findViewById<View>(R.id.message_block).layoutParams as RelativeLayout.LayoutParams)
            .rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0
        assertTrue(onRight(rows[1]))  // m17, own
        assertFalse(onRight(rows[0])) // m16, Bob's
        val when40 = DateUtils.formatDateTime(app, start + 40 * 60_000L, DateUtils.FORMAT_SHOW_TIME or
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
        // Row index 24 is the 25th and last row, which is m40, at start plus 40 minutes.
        assertEquals(when40, rows[24].findViewById<TextView>(R.id.message_time).text.toString())
        val bobsPhoto = rows[0].findViewById<ImageView>(R.id.message_photo)
        // Bob's photo is the storage file named after his id in the family folder, loaded off the
        // main thread. A blue centre pixel shows that it arrived.
        waitFor("Bob's photo") { (bobsPhoto.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) } == Color.BLUE }
        // A new message arrives live.
        serverWrites("msg/$key", bob, "live", start + 41 * 60_000L)
        ShadowLooper.idleMainLooper()
        // The live entry is added at the bottom of the open list without the screen being
        // restarted.
        assertEquals("live", shownTexts(chat).last())
        // Pull down: up to 9 older ones on top.
        val refresher = chat.findViewById<SwipeRefreshLayout>(R.id.ptr_frame)
        // The pull gesture is not simulated, so the refresh listener is read from
        // SwipeRefreshLayout's private field and called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        ShadowLooper.idleMainLooper()
        // After the refresh, m8 to m15 sit on top, 34 rows in all with the live one.
        assertEquals((8..40).map { "m$it" } + "live", shownTexts(chat))
        assertFalse(refresher.isRefreshing)
        // Long press copies a text.
        val row = rows(chat).last()
        row.findViewById<TextView>(R.id.message_text).performLongClick()
        assertEquals("live", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text.toString())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendsATextToTheFamilyButNotAnEmptyOne() {
        joinFamily()
        val chat = openChat()
        val box = chat.findViewById<TextView>(R.id.message_box)
        val send = chat.findViewById<View>(R.id.send_button)
        // postedNotifications builds up over the test, so only entries after this count are
        // checked; single() then requires that exactly one push was sent.
        val posted = OneSignal.postedNotifications.size
        send.performClick()
        ShadowLooper.idleMainLooper()
        // Sending with an empty box stores nothing.
        assertTrue(messages("msg/$key").isEmpty())
        box.text = "On my way"
        send.performClick()
        ShadowLooper.idleMainLooper()
        val stored = messages("msg/$key").single()
        assertEquals("On my way", stored["message"])
        assertEquals(app.userId, stored["id"])
        // A successful send empties the box.
        assertEquals("", box.text.toString())
        assertEquals(listOf("On my way"), shownTexts(chat))
        val push = OneSignal.postedNotifications.drop(posted).single()
        assertTrue(push.getJSONArray("include_player_ids").toString().contains(bobPushId))
        assertEquals("On my way", push.getJSONObject("contents").getString("en"))
    }

    @Test
    fun sendsAndShowsPictures() {
        joinFamily()
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picked = File(app.filesDir, "picked.png")
        picked.writeBytes(png(640, 480, Color.RED))
        val chat = openChat()
        chat.findViewById<View>(R.id.attach_btn).performClick()
        val request = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        // Returns the picked file as the chooser's result. The upload runs off the main thread,
        // hence the wait.
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor("the picture message") { messages("msg/$key").isNotEmpty() }
        val id = (messages("msg/$key").single()["message"] as String).removePrefix("firebasestorage://")
        val url = FirebaseStorage.getInstance().reference.child(key).child(id).downloadUrl.result.toString()
        // The family's push shows the picture, with the sender's photo and "<name> sent a photo:".
        val push = OneSignal.postedNotifications.last { it.has("big_picture") }
        assertEquals(url, push.getString("big_picture"))
        assertEquals("Ann Lee sent a photo:", push.getJSONObject("contents").getString("en"))
        assertEquals(KGL.avatarUrl, push.getString("large_icon"))
        // Bob's picture, uploaded by his device.
        val bobsId = UUID.randomUUID().toString()
        upload(bobsId, png(400, 300, Color.GREEN))
        // Written after this user's picture and stamped a second later, so it is expected as the
        // second row.
        serverWrites("msg/$key", bob, "firebasestorage://$bobsId", System.currentTimeMillis() + 1000)
        ShadowLooper.idleMainLooper()
        val images = rows(chat).map { it.findViewById<ImageView>(R.id.message_image) }
        // 193 dp in pixels, truncated; a density of 2.0 gives 386.
        val bubble = (193 * app.resources.displayMetrics.density).toInt()
        waitFor("both pictures in their bubbles") { images.all { shows(it, bubble) } }
        // Tapping own picture opens it; tapping Bob's saves it to "Kid GeoLoc" and opens the copy.
        images[0].performClick()
        // Tapping this user's own picture opens the picked file, with no copy made.
        assertEquals(Uri.fromFile(picked), shadowOf(app).nextStartedActivity.data)
        images[1].performClick()
        // Bob's picture is saved as a webp named after its storage id, and that copy is what
        // opens.
        val saved = File(Environment.getExternalStorageDirectory(), "Kid GeoLoc/$bobsId.webp")
        assertEquals(Uri.fromFile(saved), shadowOf(app).nextStartedActivity.data)
        assertTrue(saved.isFile)
    }

    @Test
    fun transferButtonShowsTheMovementsLog() {
        joinFamily()
        val chat = openChat()
        // These two zone changes are expected to store two entries under enlv/<key>, an arrival
        // and a leaving.
        UserData.currentZone = "School"
        UserData.currentZone = ""
        ShadowLooper.idleMainLooper()
        assertEquals(2, messages("enlv/$key").size)
        select(chat, R.id.transfer_btn)
        // Entries show the member's first name only, "Ann" from "Ann Lee".
        assertEquals(listOf("Ann arrived at School", "Ann left School"), shownTexts(chat))
        assertEquals("Movements", chat.supportActionBar!!.title)
        // The message bar is hidden in the movements log, so nothing can be typed there.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.chat_bar).visibility)
        select(chat, R.id.transfer_btn)
        assertEquals("Family chat", chat.supportActionBar!!.title)
    }

    @Test
    fun deleteAllClearsTheShownListForParentsOnly() {
        joinFamily()
        serverWrites("msg/$key", bob, "hello")
        // A movements entry from Bob; it is shown as "Bob arrived at Park".
        serverWrites("enlv/$key", bob, "entered://Park")
        val chat = openChat()
        select(chat, R.id.transfer_btn)
        assertEquals(listOf("Bob arrived at Park"), shownTexts(chat))
        select(chat, R.id.delete_all)
        confirm()
        assertTrue(shownTexts(chat).isEmpty())
        // Delete all clears only the list being shown: the movements go, and the chat's "hello" is
        // still there on the next switch.
        assertNull(read("enlv/$key"))
        select(chat, R.id.transfer_btn)
        assertEquals(listOf("hello"), shownTexts(chat))
        select(chat, R.id.delete_all)
        confirm()
        assertTrue(shownTexts(chat).isEmpty())
        assertNull(read("msg/$key"))
    }

    @Test
    fun kidsHaveNoDeleteAll() {
        joinFamily(kid = true)
        val chat = openChat()
        // role was set to true for this install, so the item is hidden.
        assertFalse(menu(chat).findItem(R.id.delete_all).isVisible)
    }

    @Test
    fun replyFromTheNotificationSendsAndClearsIt() {
        joinFamily()
        bobPushes("Where are you?")
        val reply = chatNotification()!!.actions.first { it.remoteInputs?.isNotEmpty() == true }
        val input = Intent()
        // The reply text goes in under the key "15030894", the same number chatNotification looks
        // up.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("15030894").build()), input,
            Bundle().apply { putCharSequence("15030894", "At school") })
        reply.actionIntent.send(app, 0, input)
        // Sending the action only records a service start; the last recorded start is the reply
        // service's intent.
        val service = generateSequence { shadowOf(app).nextStartedService }.last()
        // Recorded services do not run on their own, so DirectAnswerService is built and started
        // here with start id 1. It replies off the main thread, so the test waits.
        Robolectric.buildIntentService(DirectAnswerService::class.java, service).create().startCommand(0, 1)
        waitFor("the reply") { messages("msg/$key").isNotEmpty() && chatNotification() == null }
        assertEquals("At school", messages("msg/$key").single()["message"])
    }

    @Test
    fun replyThatCannotBeSentShowsTheToast() {
        joinFamily()
        bobPushes("Where are you?")
        // Signed out meanwhile (as the settings' sign-out leaves it).
        app.familyState = -2
        app.user.famKey = null
        val input = Intent(app, DirectAnswerService::class.java)
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("15030894").build()), input,
            Bundle().apply { putCharSequence("15030894", "ok") })
        // Calls the service directly with the reply in its intent, without going through the
        // notification action.
        Robolectric.buildIntentService(DirectAnswerService::class.java, input).create().startCommand(0, 1)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Message wasn't sent", ShadowToast.getTextOfLatestToast())
        // A reply that fails leaves the notification in place.
        assertNotNull(chatNotification())
    }

    @Test
    fun aPushRetryDoesNotStoreTheMessageAgain() {
        joinFamily(bobsPushId = "expired-token") // OneSignal refuses Bob's old token
        val chat = openChat()
        chat.findViewById<TextView>(R.id.message_box).text = "Hi"
        chat.findViewById<View>(R.id.send_button).performClick()
        ShadowLooper.idleMainLooper()
        // Bob's new token is written where his push id is stored. The retry is expected to post to
        // it while msg/<key> still holds a single "Hi".
        DatabaseManager.reference.child("users/$bob/pushId").setValue(bobPushId)
        waitFor("the message pushed to Bob's new token") { OneSignal.postedNotifications.any {
            it.toString().contains(bobPushId) && it.optJSONObject("contents")?.optString("en") == "Hi" } }
        assertEquals(listOf("Hi"), messages("msg/$key").map { it["message"] })
    }

    @Test
    fun trimmingMemoryKeepsTheNewest20Shown() {
        joinFamily()
        for (i in 1..25) serverWrites("msg/$key", bob, "m$i")
        val chat = openChat()
        chat.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        ShadowLooper.idleMainLooper()
        // TRIM_MEMORY_UI_HIDDEN leaves all 25 rows.
        assertEquals(25, list(chat).count)
        chat.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        ShadowLooper.idleMainLooper()
        // TRIM_MEMORY_RUNNING_LOW keeps the newest 20: 25 minus 20 drops m1 to m5, leaving m6 to
        // m25.
        assertEquals(20, list(chat).count)
        assertEquals((6..25).map { "m$it" }, shownTexts(chat))
    }

    @Test
    fun aPictureLoadedWithoutStoragePermissionIsSavedOnceItIsGranted() {
        joinFamily()
        val id = UUID.randomUUID().toString()
        upload(id, png(400, 300, Color.GREEN))
        serverWrites("msg/$key", bob, "firebasestorage://$id")
        val chat = openChat()
        val image = rows(chat).single().findViewById<ImageView>(R.id.message_image)
        waitFor("the picture") { shows(image, (193 * app.resources.displayMetrics.density).toInt()) }
        image.performClick()
        // Without the permission, the first tap only asks for it and saves nothing.
        assertTrue(shadowOf(chat).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The second tap, with the permission granted, saves the picture already loaded and opens
        // the saved copy.
        image.performClick()
        val saved = File(Environment.getExternalStorageDirectory(), "Kid GeoLoc/$id.webp")
        assertTrue(saved.isFile)
        assertEquals(Uri.fromFile(saved), shadowOf(app).nextStartedActivity.data)
    }
}
