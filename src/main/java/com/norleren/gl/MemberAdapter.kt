/*
 * Shows each family member as a card with photo, name, a delete button when the user's role flag
 * is false, and a collapsible list of geozone checkboxes. The member list is copied from the
 * session's family when the adapter is built. getView builds the card only when no recycled view
 * is given. On every call it then rebinds the photo, name, checkbox states and delete action to
 * the current member. Checkbox changes persist through a PreferenceStore made per member id, and
 * deletion removes the member from the database and from the local family.
 */
package com.norleren.gl

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.AppCompatImageView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.droid.extensions.views.onClick
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.MemberPhoto
import com.norleren.gl.backend.PreferenceStore
import com.norleren.gl.model.Member
import com.norleren.gl.session.dismissSafely
import com.norleren.gl.session.kgl

import gl.kid.alert.R

import org.jetbrains.anko.alert
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.childrenSequence
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.noButton
import org.jetbrains.anko.opaque
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.yesButton

class MemberAdapter(private val activity: Activity) : ArrayAdapter<Member>(
        activity,
        0,
        activity.kgl.family.members.values.toMutableList()
) {
    @SuppressLint("RestrictedApi")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val member = getItem(position)
        val cornerRadius = activity.dip(16).toFloat()
        val disabledColor = ContextCompat.getColor(activity, R.color.colorDisabled)

        val view = convertView ?: parent.context.verticalLayout {
            relativeLayout {
                imageView {
                    id = R.id.member_photo
                }.lparams(dip(64), dip(64)) {
                    margin = dip(8)
                    centerVertically()
                }
                textView {
                    id = R.id.name
                    textSize = 18f
                }.lparams {
                    rightOf(R.id.member_photo)
                    centerVertically()
                }
                textView {
                    id = R.id.delete_all
                    textResource = R.string.button_delete_member
                    textColor = Color.WHITE
                    backgroundDrawable = GradientDrawable().apply {
                        // GradientDrawable reads radii as x,y pairs clockwise from top-left, so
                        // indices 2 and 3 round only the top-right corner, matching the card's
                        // corner.
                        cornerRadii = FloatArray(8) { if (it == 2 || it == 3) cornerRadius else 0f }
                        setColor(0xf75656.opaque)
                    }
                    gravity = Gravity.CENTER
                    // Visibility is fixed when the card is built, and the click handler further
                    // down is attached under the same role check.
                    visibility = if (activity.kgl.user.role) View.INVISIBLE else View.VISIBLE
                }.lparams(dip(64), dip(64)) {
                    alignParentRight()
                    alignParentTop()
                }
            }

            val notifyLayout = verticalLayout {
                // A fixed id lets every bind find this container again with findViewById on a
                // recycled view.
                id = 105
                textView {
                    textResource = R.string.text_notify_me_about
                    gravity = Gravity.CENTER
                }.lparams(matchParent, wrapContent)
                for ((key, geozone) in activity.kgl.geozones) {
                    ankoView({ AppCompatCheckBox(it) }, 0) {
                        text = geozone.name
                        // The geozone key becomes the preference key that CheckChangeListener
                        // writes under.
                        tag = key
                    }.lparams(matchParent, wrapContent) {
                        horizontalMargin = dip(8)
                    }
                }
            }.lparams(matchParent, 0) { } // Starts collapsed; ExpandClickListener animates its height.

            ankoView({ AppCompatImageView(it) }, 0) {
                imageResource = R.drawable.ic_expand_more_white_24dp
                // The animator rides in the tag for ExpandClickListener. The single int value only
                // gives it something to run, because the listener reads animatedFraction alone.
                tag = ValueAnimator().apply {
                    duration = 1000L
                    setIntValues(0)
                    interpolator = AccelerateDecelerateInterpolator()
                }
                setOnClickListener(ExpandClickListener(notifyLayout))
            }.lparams(matchParent, dip(36))

            backgroundDrawable = GradientDrawable().apply {
                setColor(disabledColor)
                this.cornerRadius = cornerRadius
            }
        }

        // A member without an id throws here. The callback may arrive off the main thread, so it
        // posts to the UI thread before touching the view, and leaves a row that shows another
        // member by then.
        val photo = view.findViewById(R.id.member_photo) as ImageView
        // Set before the load starts, so the check at delivery compares against whichever member
        // was bound to this row last.
        photo.tag = member.id
        MemberPhoto(member.id!!).loadBitmap({ drawable ->
            activity.runOnUiThread {
                if (photo.tag == member.id) photo.setImageDrawable(drawable)
            }
        })
        (view.findViewById(R.id.name) as TextView).text = member.name

        // A fresh store on each bind ties the listener to the member this row shows now.
        val store = PreferenceStore(activity, member.id!!)
        val listener = CheckChangeListener(store)
        for (child in view.findViewById<LinearLayout>(105).childrenSequence()) {
            if (child is AppCompatCheckBox) {
                // Detaching first keeps the isChecked assignment below from firing the listener.
                // Otherwise it would write the value back, or into the previous member's store on
                // a recycled row.
                child.setOnCheckedChangeListener(null)
                child.isChecked = store.getBoolean(child.tag as String)
                child.setOnCheckedChangeListener(listener)
            }
        }

        if (!activity.kgl.user.role) {
            // Registered again on every bind, so a recycled row deletes the member it now shows,
            // not the one it was built for.
            view.findViewById<View>(R.id.delete_all).onClick {
                it.context.alert {
                    titleResource = R.string.button_delete_member
                    message = it.context.getString(R.string.confirm_deletion, member.name)
                    yesButton {
                        // Removes families/<familyKey>/members2/<id>. A failure is only logged,
                        // and the local removal below runs without waiting for the result.
                        DatabaseManager.reference
                                .child("families").child(activity.kgl.familyKey)
                                .child("members2").child(member.id)
                                .removeValue()
                                .addOnFailureListener(NoOpFailureListener)
                        activity.kgl.family -= member
                        it.dismissSafely()
                    }
                    noButton(DismissNoHandler::dismissDialog)
                }.show()
            }
        }
        return view
    }
}
