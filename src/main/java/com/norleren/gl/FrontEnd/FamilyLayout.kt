/*
 * Builds the row of family member avatars and two control buttons inside MainActivity's
 * familyView, and wires their clicks to the map, the member menu and the invite or upgrade
 * dialogs. addMemberView adds one column per member and then calls refreshButtonVisibility. The
 * first time it runs, refreshButtonVisibility creates the control buttons through
 * addControlButtons and then sets their visibility. Clicks share the activity's selectedMemberId,
 * memberMenu and the z-order of the map bubbles, and the walkie-talkie toggle keeps its choice in
 * UserData.disabledPeers.
 */
package com.norleren.gl.FrontEnd

import android.content.Context
import android.os.Vibrator
import android.support.v7.widget.AppCompatImageView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.chibatching.kotpref.bulk
import com.droid.extensions.uithread.UiThread
import com.droid.extensions.uithread.isUiThread
import com.droid.extensions.views.onClick
import com.norleren.gl.KGL
import com.norleren.gl.MainActivity
import com.norleren.gl.backend.MemberPhoto
import com.norleren.gl.backend.UserData
import com.norleren.gl.backend.loadDrawable
import com.norleren.gl.model.Member
import com.norleren.gl.session.getKglFromActivity
import com.norleren.gl.session.getMinScreenSize
import com.norleren.gl.session.getRemoteConfig
import com.norleren.gl.session.getRemoteValue
import com.norleren.gl.session.toLatLng
import com.norleren.gl.session.vibrateShort
import gl.kid.alert.R

import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout

/**
 * Both buttons are square at one fifth of the smaller screen dimension, with minimum and maximum
 * pinned to the same value. This runs only when refreshButtonVisibility cannot find the see-all
 * button, so the buttons are appended after any views familyView already holds.
 */
internal fun MainActivity.addControlButtons() {
    val buttonSize = getMinScreenSize() / 5
    familyView.imageView {
        id = R.id.see_all_button
        imageResource = R.drawable.ic_show_all
        maxHeight = buttonSize
        maxWidth = buttonSize
        minimumHeight = buttonSize
        minimumWidth = buttonSize

        onClick {
            this@addControlButtons.showAllMembers()
        }
    }
    familyView.imageView {
        id = R.id.show_add_member
        imageResource = R.drawable.ic_add_member_framed
        maxHeight = buttonSize
        maxWidth = buttonSize
        minimumHeight = buttonSize
        minimumWidth = buttonSize
        visibility = if (UserData.plusBtnEnabled) View.VISIBLE else View.GONE

        onClick {
            // The limit comes from remote config and must be present, because the !! throws
            // otherwise. For example, with a limit of 3 and a family of 3, a non-premium user gets
            // the upgrade dialog instead of the invite dialog.
            val maxMembers = getRemoteConfig().getRemoteValue("max_free_users")!!.asLong().toInt()
            if (this@addControlButtons.getKglFromActivity().family.size >= maxMembers && !KGL.isPremium) {
                val upgradePremiumDialog = UpgradePremiumDialog(R.string.explanation_premium_members)
                upgradePremiumDialog.show(this@addControlButtons.fragmentManager, "")
            } else {
                InviteCodeDialog().show(this@addControlButtons.fragmentManager, "")
            }
            this@addControlButtons.memberMenu.dismiss()
        }
    }
}

/**
 * Members with a null id are skipped. Each member gets a vertical column: an optional
 * walkie-talkie toggle on top and a framed photo cell below.
 */
internal fun MainActivity.addMemberView(member: Member?) {
    if (member?.id != null) {
        val profilePictureSize = getMinScreenSize() / 5

        // The photo is 83% of the cell so the frame drawn over it surrounds it. For example, a 200
        // px cell gives Math.round(166.0) = 166 px.
        val photoSize = Math.round(profilePictureSize * 0.83f)
        // findViewWithTag also searches descendants, so this matches the inner photo cell tagged
        // with the plain id. The outer column's tag has a "_" prefix, so the two tags stay
        // distinct.
        if (familyView.findViewWithTag<View>(member.id) != null) { return /*It was already added*/ }
        familyView.linearLayout {
            tag = "_" + member.id
            orientation = LinearLayout.VERTICAL

            if (member.isAndroid && UserData.wtEnabled) {
                // The toggle's tag holds its current open state as a Boolean. It starts from
                // whether the member is absent from disabledPeers and flips on each accepted
                // click.
                ankoView({ AppCompatImageView(it) }, theme = 0) {
                    id = R.id.walkie_switcher
                    val disabled = UserData.disabledPeers.contains(member.id)
                    imageResource = if (!disabled) R.drawable.ic_walkie_talkie_green else R.drawable.ic_walkie_talkie_red
                    tag = !disabled
                    setOnClickListener {
                        // The state only flips when the member has walkie-talkie enabled;
                        // otherwise the user just sees a toast.
                        if(!member.isWtEnabled) Toast.makeText(it.context, R.string.toast_wt_disabled, Toast.LENGTH_SHORT).show() else {
                            val enabled = !(it.tag as Boolean)
                            it.tag = enabled
                            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            vibrator.vibrateShort()

                            Toast.makeText(it.context, if (enabled) R.string.channel_open else R.string.channel_close, Toast.LENGTH_SHORT).show()
                            (it as AppCompatImageView).imageResource = if (!enabled) R.drawable.ic_walkie_talkie_red else R.drawable.ic_walkie_talkie_green

                            // The stored list records closed channels: closing adds the id and
                            // opening removes it, matching how the initial state is read when the
                            // toggle is built.
                            UserData.bulk {
                                if(!enabled) disabledPeers.add(member.id!!) else disabledPeers.remove(member.id)
                            }
                        }
                    }
                    // For non-premium users the toggle is still created and its click handler set,
                    // but it stays hidden.
                    if(!KGL.isPremium) visibility = View.GONE
                }.lparams(width = matchParent, height = dip(24))
            }

            this.relativeLayout {
                tag = member.id
                val photo = imageView {
                    id = R.id.member_photo
                }.lparams(width = photoSize, height = photoSize) {
                    centerInParent()
                }
                // The load callback may arrive off the UI thread, so the drawable is set directly
                // only on the UI thread and posted to the UI handler otherwise.
                MemberPhoto(member.id!!, this@addMemberView).loadDrawable {
                    if (isUiThread) photo.setImageDrawable(it) else UiThread.handler.post { photo.setImageDrawable(it) }
                }
                // The frame is added after the photo, so it is drawn on top at full cell size.
                imageView(R.drawable.frame).lparams(width = profilePictureSize, height = profilePictureSize)
                onClick {
                    // An open menu switches to this member before the selection logic runs.
                    if (memberMenu.isShowing) {
                        memberMenu.memberChange(member)
                    }

                    // Clicking a different member raises its bubble to z 999 and drops the
                    // previous one to 0. Clicking the selected member again drops its bubble and
                    // clears the selection.
                    if (this@addMemberView.selectedMemberId != member.id) {
                        this@addMemberView.mapManager!!.getBubbleMap()[member.id!!]?.bringToFront(999f)
                        if (this@addMemberView.selectedMemberId != null) mapManager!!.getBubbleMap()[selectedMemberId!!]?.bringToFront(0f)
                        this@addMemberView.selectedMemberId = member.id
                    } else {
                        this@addMemberView.mapManager!!.getBubbleMap()[member.id!!]?.bringToFront(0f)
                        this@addMemberView.selectedMemberId = null
                    }

                    Log.wtf("Clicked member", member.id)
                    val location = member.location
                    if (location != null) {
                        val coords = location.toLatLng()
                        if (coords != null) {
                            val cameraTarget = mapController?.getCameraTarget()
                            if (cameraTarget != null) {
                                // The camera counts as already on the member when latitude and
                                // longitude each differ by less than 0.00001 degrees; for example,
                                // 10.000004 against 10.0 passes. Only then does the menu open. So
                                // the first click on an off-centre member only moves the camera,
                                // and a second click opens the menu.
                                if (Math.abs(cameraTarget.latitude - coords.latitude) < 0.00001f &&
                                        Math.abs(cameraTarget.longitude - coords.longitude) < 0.00001f) {

                                    memberMenu.showFor(member)
                                    // On that second click the toggle above has just cleared the
                                    // selection, so the member is selected and raised again while
                                    // its menu is open.
                                    if(this@addMemberView.selectedMemberId == null) {
                                        this@addMemberView.selectedMemberId = member.id
                                        mapManager!!.getBubbleMap()[member.id!!]?.bringToFront(999f)
                                    }
                                }

                                // Zoom in while the camera is farther out, otherwise just move to the member
                                mapController?.let { controller ->
                                    if (controller.getZoom() < 15.439258f) controller.centerOn(coords) else controller.panTo(coords)
                                }

                            } else {
                                // With no camera target there is nothing to compare, so the menu
                                // opens at once.
                                memberMenu.showFor(member)
                                if(this@addMemberView.selectedMemberId == null) {
                                    this@addMemberView.selectedMemberId = member.id
                                    mapManager!!.getBubbleMap()[member.id!!]?.bringToFront(999f)
                                }
                            }
                        } else {
                            // When the location cannot be converted to coordinates, or is absent
                            // below, the menu likewise opens without moving the camera.
                            memberMenu.showFor(member)
                            if (this@addMemberView.selectedMemberId == null) {
                                this@addMemberView.selectedMemberId = member.id
                                mapManager!!.getBubbleMap()[member.id!!]?.bringToFront(999f)
                            }
                        }
                    } else {
                        memberMenu.showFor(member)
                        if(this@addMemberView.selectedMemberId == null) {
                            this@addMemberView.selectedMemberId = member.id
                            mapManager!!.getBubbleMap()[member.id!!]?.bringToFront(999f)
                        }
                    }
                }
            }.lparams(width = profilePictureSize, height = profilePictureSize)
        }
        refreshButtonVisibility()
    }
}

/**
 * Sets the visibility of both control buttons from the current children and from the add-button
 * preference.
 */
internal fun MainActivity.refreshButtonVisibility() {
    // The recursion runs once: addControlButtons creates the see-all button, so the inner call
    // finds it.
    val seeAllButton = familyView.findViewById<ImageView>(R.id.see_all_button) ?: run {
        addControlButtons()
        refreshButtonVisibility()
        return
    }

    // Fewer than three children: only the two control buttons, no member views
    if (familyView.childCount < 3) {
        seeAllButton.visibility = View.GONE
    } else {
        seeAllButton.visibility = View.VISIBLE
    }

    val plusButton = familyView.findViewById<ImageView>(R.id.show_add_member)
    // The add button's visibility is read from UserData on every refresh, so a change to
    // plusBtnEnabled shows up the next time this runs.
    plusButton.visibility = if (!UserData.plusBtnEnabled) View.GONE else View.VISIBLE
}
