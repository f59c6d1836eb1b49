/*
 * Feeds a ListView with chat messages or zone enter/exit events from a Firebase Realtime Database
 * query, building each row with Anko layouts. Building a MessageAdapter registers a child listener
 * on the last 25 children under msg, or enlv in zone mode, for the family key. Each added child is
 * parsed into a ChatNotification and appended on the UI thread; in chat mode the list then scrolls
 * while ChatFragment.autoScroll stays true for 500 ms. getItemViewType sorts rows into five
 * layouts, and getView builds or reuses a row and fills its text or image, member photo and time.
 * The private listener objects handle image taps and text long presses, and stopListening detaches
 * the listener and empties the backing Vector.
 */
package com.norleren.gl.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.text.format.DateUtils
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.droid.extensions.uithread.isUiThread
import com.droid.extensions.uithread.UiThread
import com.droid.extensions.views.toast
import com.droid.extensions.views.onLongClick
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.norleren.gl.KGL
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.MemberPhoto
import com.norleren.gl.model.ChatNotification
import com.norleren.gl.session.copyFile
import com.norleren.gl.session.getKglFromContext
import com.norleren.gl.session.hasPermission
import com.norleren.gl.session.LogHelper.logFirebaseError
import gl.kid.alert.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.linkTextColor
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.withAlpha
import java.io.File
import java.util.Vector

/**
 * The messages Vector is the list handed to ArrayAdapter, so the adapter's add and remove change
 * it directly; edits made straight to the Vector need notifyDataSetChanged, as trimMessages does.
 */
class MessageAdapter(
        context: Context, val chatView: ListView, val zoneMode: Boolean = false,
        val messages: Vector<ChatNotification> = Vector<ChatNotification>()) : ArrayAdapter<ChatNotification>(context, 0, messages) {

    /**
     * Must be initialized before childListener, because childListener's apply block reads
     * messageQuery, which reads kgl.familyKey, and Kotlin runs property initializers in
     * declaration order.
     */
    private val kgl: KGL = context.getKglFromContext()

    /**
     * A getter, so each access builds a new Query from zoneMode and the current kgl.familyKey;
     * with limitToLast(25) the listener first gets up to the 25 newest children, and a child
     * pushed out of that window arrives as onChildRemoved.
     */
    private val messageQuery: Query
        get() = DatabaseManager.reference.child(if (zoneMode) "enlv" else "msg").child(kgl.familyKey).limitToLast(25)

    /**
     * Registered in the apply block as soon as the adapter is constructed, so events can arrive
     * before the ListView shows anything; each handler moves its list change onto the UI thread.
     */
    private val childListener = object: ChildEventListener {
        override fun onCancelled(databaseError: DatabaseError) { logFirebaseError(databaseError, "MsgAdapter")  }

        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            Log.d("MsgAdapter", "onChildAdded")
            // A parse exception, a null value or a null result from addFire drops the child
            // silently; the return leaves onChildAdded, not just the try block.
            val message = try {
                val parsed = dataSnapshot.getValue(ChatNotification::class.java) ?: return
                parsed.addFire(dataSnapshot.key) ?: return
            } catch (e: Exception) { return }

            // The add-and-scroll steps are the same on both branches: run directly here, or posted
            // through UiThread.handler otherwise.
            if (isUiThread)  {
                // New rows always go at the end of messages, whatever previousChildName says.
                add(message)
                if (!zoneMode) {
                    // ChatFragment.autoScroll is set before scrolling and cleared 500 ms later by the
                    // shared runnable; zone mode never scrolls.
                    ChatFragment.autoScroll = true
                    // Scrolls toward messages.size, one past the index of the row just added.
                    chatView.smoothScrollToPosition(messages.size)
                    // The flag is cleared 500 ms later through the ListView's own message queue.
                    chatView.postDelayed(ResetAutoScrollRunnable, 500)
                }
            } else {
                // Same steps as the branch above, run later on the UI thread with the message
                // parsed on the listener's thread.
                UiThread.handler.post{
                    add(message)
                    if (!zoneMode) {
                        ChatFragment.autoScroll = true
                        chatView.smoothScrollToPosition(messages.size)
                        chatView.postDelayed(ResetAutoScrollRunnable, 500)
                    }
                }
            }
        }

        // Matches by Firebase key; a key no longer in messages, for example one dropped by
        // trimMessages or stopListening, is ignored.
        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            findMessageByKey(dataSnapshot.key)?.let { message ->
                if (isUiThread) remove(message)
                else UiThread.handler.post{ remove(message) }
            }
        }

        // Moves and edits of existing children are not reflected in the list.
        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) { }
        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) { }
    }.apply { messageQuery.addChildEventListener(this) }

    /**
     * A single object, so every adapter instance posts and shares the same runnable.
     */
    private object ResetAutoScrollRunnable : Runnable {
        override fun run() { ChatFragment.autoScroll = false }
    }

    /**
     * Linear scan returning the first match or null, so with duplicate keys the earliest entry
     * wins.
     */
    fun findMessageByKey(key: String) = messages.firstOrNull { it.fireKey == key }

    /**
     * Returns null rather than throwing when position is at or past messages.size; getItemViewType
     * turns that null into type 0.
     */
    fun getMessageAt(position: Int) = if (position < messages.size) messages[position] else null

    /**
     * Keeps the 20 newest entries: takeLast copies them into a new list before removeAllElements
     * clears the Vector, and addAll puts them back. With 25 messages, the entries at indexes 5 to
     * 24 remain.
     */
    fun trimMessages() { messages.apply{
        with(takeLast(20)) { removeAllElements(); addAll(this) }
        notifyDataSetChanged()
    } }

    override fun areAllItemsEnabled() = true

    /**
     * Registration happens only in the constructor, so once this runs the adapter receives no more
     * child events.
     */
    fun stopListening() {
        messageQuery.removeEventListener(childListener)
        messages.removeAllElements()
        Log.d("MsgAdapter", "ListenerRemoved")
    }

    /**
     * The message timestamp serves as the stable id, so two messages with the same timestamp share
     * an id.
     */
    override fun getItemId(position: Int) = messages[position].timestamp
    override fun hasStableIds() = true

    /**
     * Covers the five values getItemViewType returns, 0 to 4, so ListView only recycles a row into
     * a slot of the same layout.
     */
    override fun getViewTypeCount() = 5

    // 0/1: text of others/own, 2/3: image of others/own, 4: zone enter/exit event
    override fun getItemViewType(position: Int) = getMessageAt(position)?.let {
        if (it.message.contains("entered://") || it.message.contains("outof://"))
            4
        else {
            val block = when {
                it.mine -> 1
                else -> 0
            }

            if (it.message.contains("firebasestorage://"))
                block + 2
            else block
        }
    } ?: 0

    /**
     * Builds a layout only when no view is recycled, then fills the row unless the recycled view
     * already carries this message's key. Fields are found by id, so every layout branch must
     * create the ids read below: message_text or message_image, message_photo and message_time.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var resultView = convertView
        if (position < messages.size) {
            val notification = messages[position]
            val context = parent.context
            // mine is recomputed on every bind by comparing the sender id with kgl.userId, and
            // getItemViewType reads it on the next line, so it must be set first.
            notification.apply { mine = id == kgl.userId }

            val viewType = getItemViewType(position)
            if (resultView != null) {
                // A recycled view already tagged with this fireKey shows this message and is
                // returned unchanged; a view tagged for another message keeps its layout and is
                // only refilled below.
                if (resultView.tag == notification.fireKey) return resultView
            } else {
                resultView = when {
                    // Zone event pill: a rounded background holding a small member photo and two
                    // centered lines for the event text and the time, centered in the row.
                    viewType == 4 -> context.relativeLayout {
                        linearLayout {
                            id = 1
                            gravity = Gravity.CENTER_VERTICAL
                            backgroundDrawable = GradientDrawable().apply {
                                setColor(ContextCompat.getColor(context, R.color.colorDisabled).withAlpha(220))
                                cornerRadius = dip(32).toFloat()
                                orientation = GradientDrawable.Orientation.TL_BR
                            }
                            imageView {
                                id = R.id.message_photo
                            }.apply { layoutParams = LinearLayout.LayoutParams(dip(32), dip(32)).apply {
                                setMargins(dip(8), dip(8), dip(8), dip(8)) }
                            }
                            verticalLayout {
                                textView {
                                    id = R.id.message_text
                                    gravity = Gravity.CENTER_HORIZONTAL
                                }
                                textView {
                                    id = R.id.message_time
                                    textSize = 10f
                                    gravity = Gravity.CENTER_HORIZONTAL
                                }
                            }.apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                                rightMargin = dip(8) }
                            }
                        }.apply { layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                            addRule(RelativeLayout.CENTER_IN_PARENT)
                            setMargins(dip(8), dip(8), dip(8), dip(8)) }
                        }
                    }
                    else -> {
                        // Odd types 1 and 3 are the user's own messages, and types above 1 carry
                        // an image; for example, type 2 gives mine false and hasPhoto true.
                        val mine = viewType % 2 != 0
                        val hasPhoto = viewType > 1
                        context.relativeLayout {
                            if (hasPhoto) {
                                imageView {
                                    id = R.id.message_image
                                }.apply { layoutParams = RelativeLayout.LayoutParams(dip(193), dip(150)).apply {
                                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    if (mine) {
                                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                        rightMargin = dip(43)
                                    }
                                    else {
                                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                        leftMargin = dip(43)
                                    }
                                }
                                }
                            } else {
                                verticalLayout {
                                    id = R.id.message_block
                                    // Emoji-capable text view for the message; mine only changes
                                    // the link color here, while the enclosing block sets the
                                    // bubble side and padding.
                                    ankoView({ android.support.text.emoji.widget.EmojiAppCompatTextView(it) }, 0) {
                                        id = R.id.message_text
                                        maxWidth = dip(235)
                                        textColor = Color.WHITE
                                        if (mine)
                                            linkTextColor = Color.YELLOW
                                        textSize = 18f
                                    }

                                    // The own and other bubbles mirror each other: the wide 28 dp
                                    // padding sits on the right for own messages and on the left
                                    // for others, and the color filter tints the bubble resource.
                                    if (mine) {
                                        setBackgroundResource(R.drawable.right_bubble)
                                        background.setColorFilter(0xE61D93D2.toInt(), PorterDuff.Mode.SRC_ATOP)
                                        leftPadding = dip(5)
                                        rightPadding = dip(28)
                                    }
                                    else {
                                        setBackgroundResource(R.drawable.left_bubble)
                                        background.setColorFilter(0xE6656C7E.toInt(), PorterDuff.Mode.SRC_ATOP)
                                        leftPadding = dip(28)
                                        rightPadding = dip(5)
                                    }
                                    topPadding = dip(5)
                                    bottomPadding = dip(5)
                                }.apply { layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                    if (mine) {
                                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                        rightMargin = dip(43)
                                    }
                                    else {
                                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                        leftMargin = dip(43)
                                    }
                                }
                                }
                            }

                            // The member photo sits at the bottom on the sender's side, 10 dp from
                            // the edge, while the bubble or image is placed 43 dp from that edge.
                            imageView {
                                id = R.id.message_photo
                                padding = dip(2)
                            }.apply { layoutParams = RelativeLayout.LayoutParams(dip(52), dip(52)).apply {
                                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                if (mine) {
                                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                    rightMargin = dip(10)
                                }
                                else {
                                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                                    leftMargin = dip(10)
                                }
                            }
                            }

                            textView {
                                id = R.id.message_time
                                textSize = 10f
                                if (mine)
                                    gravity = Gravity.RIGHT
                            }.apply { layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                                addRule(RelativeLayout.CENTER_VERTICAL)
                                // Puts the time on the inner side of the content: right of it for
                                // others' messages and left of it for own ones, naming the block
                                // or image id that exists for that type.
                                when (viewType) {
                                    0 -> addRule(RelativeLayout.RIGHT_OF, R.id.message_block)
                                    1 -> addRule(RelativeLayout.LEFT_OF, R.id.message_block)
                                    2 -> addRule(RelativeLayout.RIGHT_OF, R.id.message_image)
                                    3 -> addRule(RelativeLayout.LEFT_OF, R.id.message_image)
                                }
                                setMargins(dip(5), dip(5), dip(5), dip(5))
                            }
                            }
                        }
                    }
                }
            }

            if (viewType == 4) {
                val textView = resultView.findViewById<TextView>(R.id.message_text)!!
                // A sender not in the family falls back to kgl.user.
                val eventMember = kgl.family[notification.id] ?: kgl.user
                notification.apply { textView.text =
                    if (message.contains("entered://"))
                        context.getString(R.string.message_entered_zone,
                                eventMember.firstName, message.substring(10))
                    else context.getString(R.string.message_out_of_zone,
                                    eventMember.firstName, message.substring(8))
                }
            }
            else {
                if (viewType > 1) {
                    val image = resultView.findViewById<ImageView>(R.id.message_image)!!
                    val id = notification.message.substring("firebasestorage://".length)
                    image.apply{
                        tag = id
                        // Own images open a URI stored in preferences; other members' images are
                        // copied from the cache to external storage and then opened.
                        setOnClickListener(if (notification.mine) ViewImageClickListener else SaveImageClickListener)
                    }

                    (if (notification.mine) ChatImageBubble(context, id) else ChatImage(id, context))
                            .loadBitmap(ImageViewSetter(image))
                }
                else {
                    val textView = resultView.findViewById<TextView>(R.id.message_text)!!
                    textView.text = notification.message
                    // Links are added after the text is set because Linkify scans the TextView's
                    // current text.
                    textView.onLongClick(CopyTextLongClickListener)
                    Linkify.addLinks(textView, Linkify.ALL)
                }
            }

            // The tag is set before ImageViewSetter captures it, so a photo that arrives after the
            // row has been rebound to another sender is dropped.
            val photo = resultView.findViewById<ImageView>(R.id.message_photo)!!.apply { tag = notification.id }
            MemberPhoto(notification.id, photo.context).loadBitmap(ImageViewSetter(photo))

            // Shows date and time without the year and with an abbreviated month, reading
            // timestamp as epoch milliseconds.
            val date = DateUtils.formatDateTime(context, notification.timestamp,
                    DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
            resultView.findViewById<TextView>(R.id.message_time)!!.text = date

            // Tagging the row with fireKey last lets the early return above recognize it on the
            // next bind.
            resultView.tag = notification.fireKey
        } else resultView = null

        // A position past the end yields an empty View instead of null.
        return resultView ?: View(parent.context)
    }

    /*
        View Listeners
      */
    private object SaveImageClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // The tag holds the image id set in getView; the cached picture is expected at
            // cacheDir/<id>.webp.
            val name = view.tag as String
            val intent = Intent(Intent.ACTION_VIEW)
            val context = view.context
            // Without write permission on Android M and later, the tap only requests it, and only
            // when the context is an Activity; the image opens on a later tap.
            if (context.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val extStore = Environment.getExternalStorageDirectory()
                val file = File(extStore.absolutePath + "/Kid GeoLoc/" + name + ".webp")
                // Copies only when the external copy is missing; if the cache file is missing too,
                // the tap does nothing.
                if (!file.exists()) {
                    val sourceFile = File(context.cacheDir, name + ".webp")
                    if (!sourceFile.exists()) return
                    file.parentFile?.mkdirs()
                    file.createNewFile()
                    sourceFile.copyFile(file)
                }
                // Hands the file Uri to any app that views images.
                intent.setDataAndType(Uri.fromFile(file), "image/*")
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                context.startActivity(intent)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                (view.context as? Activity)?.requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 567)
        }
    }

    private object ViewImageClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // Looks up a URI string saved in the uri preferences under the image id; with no entry
            // the tap does nothing.
            view.context.getSharedPreferences("uri", Context.MODE_PRIVATE).getString(view.tag as String, null)?.let {
                val uri = Uri.parse(it)
                view.context.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "image/*").setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }
    }

    private object CopyTextLongClickListener : (View) -> Boolean {
        /**
         * Copies the TextView's whole text and returns true, so the long press is consumed.
         */
        override fun invoke(it: View): Boolean {
            it.context.clipboardManager.text = (it as TextView).text
            toast(it.context, R.string.copied)
            return true
        }
    }

    /**
     * The drawable is set directly, or posted through UiThread.handler when isUiThread is false;
     * it is dropped when the view has since been reused for another picture (another tag).
     */
    private class ImageViewSetter(private val imageView: ImageView, private val tag: Any? = imageView.tag) : (Drawable) -> Unit {
        override fun invoke(drawable: Drawable) {
            // Tags are compared with equals, so a view rebound to the same id still accepts the
            // drawable.
            if (isUiThread) { if (imageView.tag == tag) imageView.setImageDrawable(drawable) }
            else UiThread.handler.post { if (imageView.tag == tag) imageView.setImageDrawable(drawable) }
        }
    }
}
