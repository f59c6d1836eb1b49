/*
 * Shows one of two Firebase-backed message lists, family chat or movements, in a single ListView
 * and switches between them from a menu item. Each list has its own lazily built MessageAdapter.
 * onStart binds the chosen adapter, marks it as listening, scrolls to the bottom and shows the
 * chat bar only for family chat. Pull-to-refresh runs loadMessages, which reads one page ending at
 * the oldest shown key and passes it to addMessages to prepend. The companion flag autoScroll
 * brackets programmatic scrolls so the scroll listener hides the keyboard only on user flings.
 */
package com.norleren.gl.chat

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.text.emoji.widget.EmojiAppCompatEditText
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.MainActivity
import com.norleren.gl.PermissionDialog
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.drawable.CirclesDrawable
import com.norleren.gl.model.ChatNotification
import com.norleren.gl.session.getKglFromActivity
import com.norleren.gl.session.hasPermission
import com.droid.extensions.uithread.isUiThread
import com.droid.extensions.uithread.UiThread
import com.droid.extensions.views.hideKeyboard
import com.droid.extensions.views.onClick
import gl.kid.alert.R
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.notificationManager

class ChatFragment : Fragment() {

    /**
     * Assigned in onCreateView, so loadMessages and addMessages must not run before the view
     * exists.
     */
    private lateinit var refresher: SwipeRefreshLayout

    private var messageBox: EmojiAppCompatEditText? = null
    /**
     * Lazy, so it is built on first use, and that use needs chatView and therefore a created view.
     * The movements adapter below differs only by the extra true argument.
     */
    private val familyAdapter: MessageAdapter by lazy { MessageAdapter(activity, chatView) }
    private val movementsAdapter: MessageAdapter by lazy { MessageAdapter(activity, chatView, true) }
    /**
     * Set true once onStart binds this adapter and never reset. onDestroy and onTrimMemory use it
     * so they don't create or touch an adapter that was never shown.
     */
    private var familyListening = false
    private var movementsListening = false
    /**
     * Toggled by the transfer menu item. It decides which adapter, database reference, title and
     * icon each method uses.
     */
    var isShowingMovements = false
    /**
     * view!! throws if this is first read before onCreateView has returned a view.
     */
    val chatView: ListView by lazy { view!!.findViewById<ListView>(R.id.list_of_messages)!! }
    private val chatBar by lazy { view!!.findViewById<RelativeLayout>(R.id.chat_bar)!! }
    private var transferMenuItem: MenuItem? = null

    companion object {
        /**
         * Lives in the companion, so all instances share it. It is set true before each
         * programmatic scroll and cleared by a runnable posted 500 ms later.
         */
        @Volatile
        var autoScroll = false
    }

    /**
     * Rebuilt on every access from the current family key, so the path follows the session.
     */
    private val chatRef: DatabaseReference
        get() = DatabaseManager.instance.reference.child("/msg/${activity.getKglFromActivity().familyKey}")

    private val movementsRef: DatabaseReference
        get() = DatabaseManager.instance.reference.child("/enlv/${activity.getKglFromActivity().familyKey}")

    private fun loadMessages() {
        val oldestKey = if (isShowingMovements) movementsAdapter.getMessageAt(0)?.fireKey else familyAdapter.getMessageAt(0)?.fireKey
        // An empty adapter has no key to page back from, so the spinner is stopped and nothing is
        // queried.
        if (oldestKey == null) {
            refresher.isRefreshing = false
            return
        }
        val messages = if (isShowingMovements) movementsRef else chatRef
        // endAt includes oldestKey itself, so a page of 10 children holds the already-shown
        // message plus up to nine older ones. Sync is turned on only for this query.
        val query = messages.orderByKey().endAt(oldestKey).limitToLast(10).apply { keepSynced(true) }
        // The listener removes itself after its first callback on every path, which makes this a
        // one-shot read.
        query.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError?) {
                refresher.isRefreshing = false
                query.removeEventListener(this)
                query.keepSynced(false)
            }

            override fun onDataChange(snapshot: DataSnapshot?) {
                if (snapshot != null && snapshot.exists()) {
                    // Adapter and ListView changes must happen on the UI thread, so the work is
                    // posted when the callback arrives elsewhere.
                    if (isUiThread) {
                        addMessages(snapshot, oldestKey)
                    } else {
                        UiThread.handler.post { addMessages(snapshot, oldestKey) }
                    }
                } else {
                    refresher.isRefreshing = false
                }
                // Removal happens right away, even when addMessages was only posted. The captured
                // snapshot stays usable.
                query.removeEventListener(this)
                query.keepSynced(false)
            }
        })
    }

    private fun addMessages(dataSnapshot: DataSnapshot, oldestKey: String) {
        // Children arrive in ascending key order. Inserting at the running index 0, 1, 2… keeps
        // that order at the top. For example, children a, b, c, oldestKey put a at 0, b at 1 and c
        // at 2, skip oldestKey, and leave inserted at 3. Children that don't map to
        // ChatNotification are skipped and not counted.
        var inserted = 0
        // the message at the query boundary is already shown
        dataSnapshot.children.asSequence().filterNot { it.key == oldestKey }
                .mapNotNull { chunk ->
                    chunk.getValue(ChatNotification::class.java)?.apply { fireKey = chunk.key }
                }.forEach {
                    if (isShowingMovements) movementsAdapter.insert(it, inserted) else familyAdapter.insert(it, inserted)
                    inserted++
                }
        refresher.isRefreshing = false
        autoScroll = true
        // Position inserted is the message that was oldest before, so the view stays near where
        // the user was reading.
        chatView.smoothScrollToPositionFromTop(inserted, 0, 0)
        chatView.postDelayed({ autoScroll = false }, 500)
    }

    fun uploadImage(uri: Uri) {
        Toast.makeText(activity, R.string.upload_start, Toast.LENGTH_SHORT).show()
        ChatImageBubble(activity).sendImage(uri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // 61726 matches the request code the attach button passes to the image chooser.
        if (requestCode == 61726) {
            if (resultCode == Activity.RESULT_OK) {
                // Both intent and its data are force-unwrapped, so RESULT_OK without a URI throws.
                uploadImage(intent!!.data!!)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Scrolls to the end only when a hardware keyboard becomes available.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            autoScroll = true
            chatView.smoothScrollToPosition(if (isShowingMovements) movementsAdapter.count else familyAdapter.count)
            chatView.postDelayed({ autoScroll = false }, 500)
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (activity is MainActivity) {
            // Inside MainActivity the host's items are cleared so only the chat menu appears, and
            // the up arrow is enabled.
            menu.clear()
            (activity as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        inflater.inflate(R.menu.chat_menu, menu)
        // Delete-all is hidden when the user's role flag is true.
        menu.findItem(R.id.delete_all)?.isVisible = !activity.getKglFromActivity().user.role
        // Kept so onStart can swap its icon. It is null until the menu is created, so an earlier
        // onStart skips the icon.
        transferMenuItem = menu.findItem(R.id.transfer_btn)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat, null)
        view.backgroundDrawable = CirclesDrawable()
        view.findViewById<ImageButton>(R.id.send_button)!!.onClick {
            // Blank input is ignored. Non-blank text is sent untrimmed, and then the box is
            // cleared.
            if (messageBox!!.text.toString().isNotBlank()) {
                ChatNotification(messageBox!!.text.toString()).send()
                messageBox!!.text!!.clear()
            }
        }
        view.findViewById<ImageButton>(R.id.attach_btn)!!.onClick {
            // Without storage permission, this tap only requests it with code 666. The picker
            // opens on a later tap.
            if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 666)
            } else {
                val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
                photoPickerIntent.type = "image/*"
                photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 61726)
            }
        }
        refresher = view.findViewById(R.id.ptr_frame)!!
        // Pulling down loads older messages instead of reloading.
        refresher.setOnRefreshListener { loadMessages() }
        val color = ContextCompat.getColor(activity, R.color.colorAccent)
        refresher.setColorSchemeColors(color, color, color)
        refresher.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.colorPrimary))
        messageBox = view .findViewById(R.id.message_box)
        view.findViewById<ListView>(R.id.list_of_messages)!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(v: AbsListView, scrollState: Int) {
                // Checking autoScroll keeps programmatic scrolls from closing the keyboard.
                if (autoScroll.not() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    v.hideKeyboard()
                }
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
        })
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only adapters that onStart bound are stopped, which avoids building an unused lazy
        // adapter.
        if (familyListening) familyAdapter.stopListening()
        if (movementsListening) movementsAdapter.stopListening()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            android.R.id.home -> {
                activity.onBackPressed()
                true
            }
            R.id.delete_all -> {
                activity.alert {
                    messageResource = R.string.delete_all_messages
                    positiveButton(android.R.string.yes) {
                        // Deletes the remote node and clears the local list for the list currently
                        // shown only.
                        if (isShowingMovements) { movementsRef.removeValue(); movementsAdapter.clear() } else { chatRef.removeValue(); familyAdapter.clear() }
                    }
                    negativeButton(android.R.string.no) {}
                }.show()
                true
            }
            R.id.permissions_btn -> {
                PermissionDialog(2).show(fragmentManager, "")
                true
            }
            R.id.transfer_btn -> {
                isShowingMovements = !isShowingMovements
                (activity as? MainActivity)?.titleView?.setText(getString(if (isShowingMovements) R.string.movements else R.string.family_chat))
                // Calls onStart directly to rebind the adapter and refresh the title, chat bar and
                // icon. This also marks the newly shown adapter as listening, and the other one
                // keeps its flag.
                onStart()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // Clears any posted notification with this fixed id whenever the chat becomes visible.
        activity.notificationManager.cancel(15030894)
        chatView.adapter = if (isShowingMovements) {
            movementsListening = true
            movementsAdapter
        } else {
            familyListening = true
            familyAdapter
        }
        autoScroll = true
        // Scrolling to count, one past the last index, lands at the bottom of the list.
        chatView.smoothScrollToPosition(if (isShowingMovements) movementsAdapter.count else familyAdapter.count)
        chatView.postDelayed({ autoScroll = false }, 500)
        chatBar.visibility = if (isShowingMovements) View.GONE else View.VISIBLE
        (activity as? ChatActivity)?.supportActionBar?.title = getString(if (isShowingMovements) R.string.movements else R.string.family_chat)
        transferMenuItem?.setIcon(if (isShowingMovements) R.drawable.ic_chat_menu else R.drawable.ic_transfer)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_UI_HIDDEN is ignored. Every other level trims each adapter that has been
        // bound.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) return
        if (familyListening) familyAdapter.trimMessages()
        if (movementsListening) movementsAdapter.trimMessages()
    }

}
