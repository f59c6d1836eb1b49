/*
 * Keeps a list adapter in step with the "web" child under the current family's key in Firebase,
 * and shows each device as a card. The child listener set up in init adds, replaces or removes
 * devices in the backing list as database events arrive, then refreshes the list on the main
 * thread. Call release to detach that listener. getView builds the card layout only when it gets
 * no recycled view, then fills in the device's name, icon and details and wires a delete button
 * that removes the device from two database paths.
 */
package com.norleren.gl

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.droid.extensions.uithread.isUiThread
import com.droid.extensions.uithread.UiThread
import com.droid.extensions.views.onClick
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.model.Device
import com.norleren.gl.session.getKglFromContext
import gl.kid.alert.R
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.cardview.v7.cardView
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.opaque
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.withAlpha
import org.jetbrains.anko.wrapContent
import java.util.ArrayList

/**
 * The same list object is handed to ArrayAdapter, so the adapter's add, insert and remove change
 * clients directly, and the index searches below see those changes.
 */
class ClientListAdapter(ctx: Context, val clients: ArrayList<Device> = ArrayList<Device>()) : ArrayAdapter<Device>(ctx, 0, clients) {

    /**
     * The path is resolved once, at construction, with the family key read from the context at
     * that moment.
     */
    private val web = DatabaseManager.instance.reference.child("families").child(context.getKglFromContext().familyKey).child("web")
    private val listener: ChildEventListener

    init {
        // Firebase fires onChildAdded once for each child that already exists and again for each
        // later addition. The returned listener is kept so release can detach exactly this one.
        listener = web.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                var device = snapshot.getValue(Device::class.java)!!
                // The key is copied into id because the lookups in onChildChanged and
                // onChildRemoved match on id.
                device.id = snapshot.key
                add(device)
                // refresh directly on the main thread, otherwise post it there
                if (isUiThread) notifyDataSetChanged()
                else UiThread.handler.post {
                    notifyDataSetChanged()
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                var device = snapshot.getValue(Device::class.java)!!
                device.id = snapshot.key
                var i = 0
                // This is a linear search by key that stops at clients.size when nothing matches.
                // For example, with ids [a, b, c] and key b, i ends at 1.
                while (i < clients.size && clients[i].id != snapshot.key) i++
                if (i == clients.size) add(device)
                else {
                    // Removing and then inserting at the same index puts the updated device where
                    // the old one was, so the order does not change. An unknown key is appended
                    // instead.
                    remove(clients[i])
                    insert(device, i)
                }
                if (isUiThread) notifyDataSetChanged()
                else UiThread.handler.post {
                    notifyDataSetChanged()
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot){
                var i = 0
                // If no device has this key, nothing is removed and no refresh is posted.
                while (i < clients.size && clients[i].id != snapshot.key) i++
                if (i < clients.size) {
                    remove(clients[i])
                    if (isUiThread) notifyDataSetChanged()
                    else UiThread.handler.post {
                        notifyDataSetChanged()
                    }
                }

            }

            override fun onCancelled(error: DatabaseError?) {

            }

            // Moves are ignored, so the list keeps its own order no matter what order the database
            // reports.
            override fun onChildMoved(snapshot: DataSnapshot?, previousChildName: String?) {

            }

        })
    }

    /** Stops following the family's web sessions. */
    fun release() = web.removeEventListener(listener)

    /**
     * A recycled convertView is reused unchanged. Everything set after the layout block is
     * rewritten on every call, so a reused card shows the device at this position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val device = clients[position]
        val pad = context.dip(16)
        val color = ContextCompat.getColor(context, R.color.colorDisabled)
        // Building inside parent.context gives the view DSL a Context to create the views with.
        val view = convertView ?: with(parent.context) {
            frameLayout {
                cardView {
                    radius = pad.toFloat()
                    cardElevation = dip(8).toFloat()
                    // withAlpha(221) keeps the disabled colour but makes it partly transparent, at
                    // 221 out of 255.
                    setCardBackgroundColor(color.withAlpha(221))

                    verticalLayout {
                        relativeLayout {
                            imageView {
                                id = R.id.client_icon
                            }.lparams(dip(64), dip(64)) {
                                margin = dip(8)
                                centerVertically()
                            }

                            textView {
                                id = R.id.name
                                textSize = 18f
                            }.lparams(wrapContent, wrapContent) {
                                rightOf(R.id.client_icon)
                                centerVertically()
                            }

                            textView {
                                id = R.id.delete_all
                                textResource = R.string.button_delete_member
                                backgroundDrawable = GradientDrawable().apply {
                                    // cornerRadii takes x and y radius pairs for top-left,
                                    // top-right, bottom-right and bottom-left, in that order. Only
                                    // top-right gets pad, which matches the card radius, because
                                    // the button sits in the card's top-right corner.
                                    cornerRadii = floatArrayOf(0f, 0f, pad.toFloat(), pad.toFloat(), 0f, 0f, 0f, 0f)
                                    // opaque adds full alpha to the RGB value, so the red is drawn
                                    // solid.
                                    setColor(0xd32f2f.opaque)
                                }
                                textColor = Color.WHITE
                                gravity = Gravity.CENTER
                            }.lparams(dip(72), dip(72)) {
                                alignParentRight()
                                alignParentTop()
                            }
                        }
                        verticalLayout {
                            // device details text
                            textView {
                                // This numeric id must match the findViewById lookup used to fill
                                // in the details text.
                                id = 21827
                            }.lparams(wrapContent, wrapContent) {
                                margin = dip(16)
                            }

                        }
                    }
                }.lparams(wrapContent, wrapContent) {
                    rightMargin = dip(16)
                }
            }
        }
        (view.findViewById(R.id.name) as TextView).text = device.name
        (view.findViewById(R.id.client_icon) as ImageView).imageResource = device.deviceIcon
        (view.findViewById(21827) as TextView).text = "IP: ${device.ip}\n${device.localizedCountry()}, ${device.region}, ${device.city}\nLast active ${device.formattedTime(context)}"
        // The click handler is replaced on each bind, so a recycled card deletes the device it is
        // showing now. Removing the family's web entry makes onChildRemoved drop the device from
        // the list.
        view.findViewById<View>(R.id.delete_all).onClick {
            DatabaseManager.instance.reference.apply {
                child("web").child(device.id).removeValue()
                child("families").child(context.getKglFromContext().familyKey).child("web").child(device.id).removeValue()
            }
        }
        return view
    }
}
