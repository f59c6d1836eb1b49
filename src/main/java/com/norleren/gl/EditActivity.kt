/*
 * Shows a settings screen: each control is loaded from a UserData field and writes its new value
 * back as soon as it changes. Some controls also push the user record with kgl.user.send(), or
 * finish the main activity held in KGL.mainActivityRef. The view fields are lazy lookups, so they
 * may only be read after setContentView in onCreate. The photo flow is: placeholder picker or
 * pickPhoto, then the storage permission, then the gallery, then the crop screen in
 * onActivityResult, then applyProfilePhoto, which caches and uploads the image. Logout either
 * calls signOut directly or runs updateFirebaseProfile, then removeMembership, then signOut.
 */
package com.norleren.gl

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.Toolbar
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.droid.extensions.time.now
import com.droid.extensions.views.onClick
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.FrontEnd.PlaceholderPickerFragment
import com.norleren.gl.backend.MemberPhoto
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.backend.UserData
import com.norleren.gl.backend.loadDrawable
import com.norleren.gl.location.Geofencer
import com.norleren.gl.maps.MapProvider
import com.norleren.gl.session.getBackIcon
import com.norleren.gl.session.toBundle
import com.norleren.gl.session.dismissSafely
import com.norleren.gl.session.getFirebaseAnalytics
import com.norleren.gl.session.hasPermission
import com.norleren.gl.session.isMetric
import com.norleren.gl.session.kgl
import com.norleren.gl.session.logThrowable
import com.norleren.gl.session.saveBitmapToCache
import com.norleren.gl.session.toCircleBitmap
import com.norleren.gl.walkietalkie.WalkieTalkieManager
import com.nightonke.faceofftogglebutton.FaceOffToggleButton
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import gl.kid.alert.R
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.alert
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.button
import org.jetbrains.anko.checkBox
import org.jetbrains.anko.ctx
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.withAlpha

class EditActivity: AppCompatActivity() {
    @SuppressLint("InflateParams", "NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any of the lazy view properties below are read, because each one calls
        // findViewById on first access.
        setContentView(R.layout.edit_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.edit_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // setDisplayOptions replaces all display flags with DISPLAY_SHOW_CUSTOM alone.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        // Uses wrap-content width with centre gravity, so the custom title sits in the middle of
        // the bar rather than stretching across it.
        val params = ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL.or (Gravity.CENTER_VERTICAL))
        // There is no parent here, because setCustomView attaches the view with the params built
        // above.
        val viewActionBar= layoutInflater.inflate(R.layout.action_bar_layout, null)
        supportActionBar!!.setCustomView(viewActionBar, params)
        val textViewTitle = viewActionBar.findViewById<TextView>(R.id.action_bar_title)
        textViewTitle.setText(R.string.settings)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        // setDisplayOptions above cleared the up arrow, so it is enabled again here, drawn with
        // the back icon.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(getBackIcon())
        // The avatar arrives in a callback, so the image button is updated through runOnUiThread.
        MemberPhoto(kgl.userId, this).loadDrawable {

            runOnUiThread {
                // The button image is replaced only when the result is a BitmapDrawable whose
                // gravity is not CENTER; any other result leaves the button as it is.
                if(it is BitmapDrawable&&it.gravity!= Gravity.CENTER){
                    photoButton.setImageDrawable(it)
                }

            }
        }
        // A stored name of "NoName" is not shown, so the field stays empty.
        if (kgl.user.getName() != "NoName") {
            nameField.setText(kgl.user.getName())
        }
        // A null phone number is shown as an empty field.
        phoneField.setText(kgl.user.getPhoneNumber() ?: "")
        notificationsSwitch.setOnCheckedChangeListener { _, isChecked ->
            userData.isNotificationsOn = isChecked
            soundCheckBox.isEnabled = isChecked
            vibroCheckBox.isEnabled = isChecked
            oopsCheckBox.isEnabled = isChecked
            useSystemSounds.isEnabled = isChecked
        }
        notificationsSwitch.setChecked(userData.isNotificationsOn, false)

        // Each box gets its value before its listener is attached, so loading the screen does not
        // write the same value back.
        soundCheckBox.isChecked = userData.isSoundOn
        soundCheckBox.setOnCheckedChangeListener { _, isChecked -> userData.isSoundOn = isChecked }

        vibroCheckBox.isChecked = userData.isVibrateOn
        vibroCheckBox.setOnCheckedChangeListener { _, isChecked -> userData.isVibrateOn = isChecked }

        // The zoom-controls box is also applied at once to the main activity, if that activity
        // still exists.
        findViewById<CheckBox>(R.id.checkBox).apply {
            isChecked = userData.zoomControls
            setOnCheckedChangeListener { _, isChecked ->
                userData.zoomControls = isChecked
                KGL.mainActivityRef?.get()?.onScreenZoom(isChecked)
            }
        }

        findViewById<CheckBox>(R.id.checkBox2).apply {
            isChecked = userData.zoomVolume
            setOnCheckedChangeListener { _, isChecked ->
                userData.zoomVolume = isChecked
            }
        }

        findViewById<CheckBox>(R.id.checkBox3).apply {
            isChecked = userData.animationEnabled
            setOnCheckedChangeListener { _, isChecked ->
                userData.animationEnabled = isChecked
            }
        }

        oopsCheckBox.isChecked = userData.oopsEnabled
        oopsCheckBox.setOnCheckedChangeListener { _, isChecked -> userData.oopsEnabled = isChecked }

        // Opening this screen with an "action" extra equal to "logout" starts sign-out while
        // onCreate goes on to set up the rest of the screen.
        if (intent.extras != null && intent.extras.containsKey("action")) {
            val action = intent.extras.get("action")
            if (action == "logout") {
                signOut()
            }
        }
        addUpdateSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // The interval is stored only when the user lets go of the bar, and the geofence is
            // rebuilt around the user's last location; without a location the geofence is left
            // alone.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Progress p maps to (p+1)*100, so the lowest value is 100 and never 0; for
                // example, progress 4 gives 500.
                userData.addUpdatesInterval = (seekBar.progress + 1) * 100
                val location = kgl.user.getLocation()
                if (location != null) {
                    Geofencer.updateGeofence(location, seekBar.context)
                }
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The label follows the bar while it is dragged, in steps of 100 m or 300 feet;
                // for example, progress 2 shows "≈300 m" or "≈900 feet".
                addUpdateMetersText.text = if (Locale.getDefault().isMetric()) "≈" + (progress + 1) * 100 + " m" else "≈" + (progress + 1) * 300 + " feet"
            }
        })
        // This is the inverse of the mapping above: an interval of 500 gives progress 4, and
        // integer division rounds an interval such as 550 down to 4.
        addUpdateSeek.progress = userData.addUpdatesInterval / 100 - 1
        // The initial label uses the stored interval directly, and feet are meters ×3, which
        // matches the 300-feet steps used while dragging.
        addUpdateMetersText.text = if (Locale.getDefault().isMetric()) "≈" + userData.addUpdatesInterval + " m" else "≈" + userData.addUpdatesInterval * 3 + " feet"
        mapSourceRadio.check(when (userData.mapsProvider) {
            // A provider value that matches neither case passes 0, which is neither radio id.
            MapProvider.GOOGLE.provider -> R.id.map_source_google
            MapProvider.YANDEX.provider -> R.id.map_source_yandex
            else -> 0
        })
        // The listener is attached after check(), so the initial selection is not stored again and
        // does not finish the main activity.
        mapSourceRadio.setOnCheckedChangeListener(MapSourceChangeListener)
        // The switch shows as on only when the stored flag is set and RECORD_AUDIO is already
        // granted.
        val radioOn = hasPermission(Manifest.permission.RECORD_AUDIO) && userData.isRadioOn;
        radioSwitch.setChecked(radioOn, false);
        // getRole() is the value logged as "isKid" below; when it is true and the radio is on, the
        // switch is locked and gets no listener.
        if (radioOn && kgl.user.getRole()) {
            radioSwitch.isEnabled = false
        } else {
            // Turning the switch on without the permission still stores isRadioOn = true; if the
            // request is denied, onRequestPermissionsResult unchecks the switch.
            radioSwitch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RADIO_PERMISSION_REQUEST)
                }
                if (isChecked) {
                    getFirebaseAnalytics().logEvent("baby_monitor_enabled", toBundle("isKid" to kgl.user.getRole().toString()));
                }
                userData.isRadioOn = isChecked
                // Every change of the flag is pushed at once with the user record.
                kgl.user.send()
            }
        }
        useTurnSwitch.isChecked = userData.useTurn
        // These three listeners are shared objects that only write the checked state into
        // UserData.
        useTurnSwitch.setOnCheckedChangeListener(UseTurnToggleListener)
        popupAnimation.isChecked = userData.popupAnimation
        popupAnimation.setOnCheckedChangeListener(PopupAnimationToggleListener)
        useSystemSounds.isChecked = userData.useSystemSounds
        useSystemSounds.setOnCheckedChangeListener(SystemSoundsToggleListener)
        val manageButton = findViewById<AppCompatButton>(R.id.privacy_manager)
        // The privacy manager button is hidden when getRole() is true; otherwise it opens
        // PrivacyActivity.
        if (kgl.user.getRole()) {
            manageButton.visibility = View.GONE
        } else {
            manageButton.setOnClickListener {
                startActivity(Intent(this, PrivacyActivity::class.java))
            }
        }
        // history stays on while premium is active or it was used during the last week
        val historyLastUsed = userData.recordHistory && ((KGL.isPremiumActive || now() - TimeUnit.DAYS.toMillis(7) < userData.historyLastUsed))
        if (kgl.user.getRole()) {
            historySwitch.visibility = View.GONE
            historyRecordText.visibility = View.GONE
        } else {
            // The switch shows the value computed above, not raw recordHistory. For example, with
            // recordHistory true, no premium and a last use 8 days ago, it shows off, since 8 days
            // is more than the 604,800,000 ms in 7 days.
            historySwitch.setChecked(historyLastUsed, false)
            historySwitch.setOnCheckedChangeListener { _, b ->
                if (b) {
                    userData.historyLastUsed = now()
                    DatabaseManager.reference
                            .child("families").child(kgl.familyKey).child("hls").setValue(ServerValue.TIMESTAMP);
                }
                userData.recordHistory = b
                kgl.user.send()
            }
        }
        walkieTalkieSwitch.setChecked(userData.wtEnabled, false)
        // Any change is stored and sent; turning it off stops WalkieTalkieManager first, and in
        // both cases the main activity is finished.
        walkieTalkieSwitch.setOnCheckedChangeListener({ _, isChecked ->
            userData.wtEnabled = isChecked
            kgl.user.send()
            if (!isChecked) WalkieTalkieManager.stop()
            KGL.mainActivityRef?.get()?.finish()
        })
        // run keeps the span-building locals out of the rest of onCreate.
        run {
            val showAddMemberText = findViewById<TextView>(R.id.show_add_member_text)
            val addMemberText = SpannableString(getString(R.string.show_button))
            val imageDrawable = ContextCompat.getDrawable(this, R.drawable.ic_add_member_small)!!
            // ImageSpan draws the drawable at its bounds, so without setBounds the icon would have
            // no size.
            imageDrawable.setBounds(0, 0, dip(21), dip(24))
            val imageSpan = ImageSpan(imageDrawable, ImageSpan.ALIGN_BOTTOM)
            // the "{+}" placeholder in the text is replaced by the icon
            val placeHolder = addMemberText.indexOf("{+}")
            // The span covers the three characters of "{+}".
            addMemberText.setSpan(imageSpan, placeHolder, placeHolder + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // With the transformation method cleared, no text transformation can rewrite the
            // spanned text and drop the icon.
            showAddMemberText.transformationMethod = null
            showAddMemberText.text = addMemberText
            val showAddMemberButton = findViewById<FaceOffToggleButton>(R.id.show_add_member)
            // The state is set without animation, before the listener is attached, so loading the
            // screen writes nothing.
            showAddMemberButton.setCheckedImmediately(userData.plusBtnEnabled)
            showAddMemberButton.setOnCheckedChangeListener(ShowAddMemberToggleListener)
        }
    }

    /**
     * The UserData object is read and written directly; every setting on this screen goes through
     * it.
     */
    private val userData=UserData
    /**
     * The menu, which holds the logout item, is inflated only when getRole() is false; returning
     * true still shows an empty menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!kgl.user.getRole()) {
            menuInflater.inflate(R.menu.edit_menu, menu)
        }
        return true
    }

    /**
     * Each view is looked up once, on first use, and the same instance is reused after that.
     */
    private val nameField by lazy { findViewById<EditText>(R.id.name) }
    private val phoneField by lazy { findViewById<EditText>(R.id.phone) }
    private val photoButton by lazy { findViewById<ImageButton>(R.id.photo) }
    private val notificationsSwitch by lazy { findViewById<FaceOffToggleButton>(R.id.notifications_switch) }
    private val soundCheckBox by lazy { findViewById<CheckBox>(R.id.sound_checkbox) }
    private val vibroCheckBox by lazy { findViewById<CheckBox>(R.id.vibrate_checkbox) }
    private val oopsCheckBox by lazy { findViewById<CheckBox>(R.id.checkBox4) }
    private val addUpdateSeek by lazy { findViewById<SeekBar>(R.id.seekBar) }
    private val addUpdateMetersText by lazy { findViewById<TextView>(R.id.meters_view) }
    private val mapSourceTitle by lazy { findViewById<TextView>(R.id.textView7) }
    private val mapSourceRadio by lazy { findViewById<RadioGroup>(R.id.map_source_radio) }
    private val radioSwitch by lazy { findViewById<FaceOffToggleButton>(R.id.switch1) }
    /**
     * This switch gets no listener; onStart refreshes its state each time the screen becomes
     * visible.
     */
    private val appsUsageSwitch by lazy { findViewById<FaceOffToggleButton>(R.id.switch2) }
    private val useTurnSwitch by lazy { findViewById<CheckBox>(R.id.text_turn) }
    private val popupAnimation by lazy { findViewById<FaceOffToggleButton>(R.id.popup_animation) }
    private val useSystemSounds by lazy { findViewById<AppCompatCheckBox>(R.id.system_sounds) }
    private val historyRecordText by lazy { findViewById<TextView>(R.id.disable_history) }
    private val historySwitch by lazy { findViewById<FaceOffToggleButton>(R.id.history_switch) }
    private val walkieTalkieSwitch by lazy { findViewById<FaceOffToggleButton>(R.id.walkie_talkie_switcher) }

    override fun onStart() {
        super.onStart()
        appsUsageSwitch.setChecked(userData.isUsageSharingEnabled, false)
    }

    /**
     * Name and phone are saved here, when the screen stops, rather than while typing.
     */
    override fun onStop() {
        val name = nameField.text.toString()
        // An empty name keeps the old one, but the phone number is always written, even when
        // empty.
        if (name.length > 0) {
            kgl.user.setName(name)
            // For example, name N and a sent_photo string of "Sent photo" give "N sent photo:".
            KGL.photoMessage = name + " " + getString(R.string.sent_photo).toLowerCase() + ":"
            KGL.mainActivityRef?.get()?.setName(name)
        }
        kgl.user.setPhoneNumber(phoneField.text.toString())
        // UserData is updated from kgl.user after the setters above and before send(), so both
        // hold the edited values.
        userData.updateFromUser(kgl.user)
        kgl.user.send()
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Up and back behave the same: finish the old main activity, bring MainActivity to the
            // front, and close this screen.
            android.R.id.home -> {
                KGL.mainActivityRef?.get()?.finish()
                val intent = Intent(this, MainActivity::class.java);
                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(intent)
                finish()
                return true
            }
            R.id.logout_button -> {
                val dialog = alert(R.string.text_sign_out)
                // The var stays null until show() returns; the button handlers read it only when
                // clicked, by which time it holds the shown dialog.
                var dismissDialog: DialogInterface? = null
                val layout = ctx.verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    val box = checkBox(R.string.and_delete_account) {
                        isChecked = false
                    }.lparams {
                        margin = dip(8)
                    }
                    relativeLayout {
                        button {
                            setText(android.R.string.no)
                        }.lparams(width = dip(100)) {
                            margin = dip(8)
                        }.onClick {
                            dismissDialog?.dismissSafely()
                        }

                        button {
                            setText(android.R.string.yes)
                        }.lparams(width = dip(100)) {
                            alignParentRight()
                            margin = dip(8)
                        }.onClick {
                            dismissDialog?.dismissSafely()

                            // When the box is checked, the account path runs:
                            // updateFirebaseProfile, then removeMembership, then signOut.
                            // Otherwise the user is only signed out.
                            if (box.isChecked) {
                                updateFirebaseProfile()
                            } else {
                                signOut()
                            }
                        }
                    }
                }
                dialog.customView = layout
                dismissDialog = dialog.show()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Deletes the member entry under the family, then the user entry, chaining each step in the
     * previous completion callback. The callbacks ignore their error arguments, so signOut runs
     * once both deletions have completed, whatever their outcome.
     */
    private fun removeMembership() {
        val database = DatabaseManager.reference
        database.child("/families/${kgl.familyKey}/members2/${kgl.userId}")
                .removeValue { _, _ -> database.child("/users/${kgl.userId}").removeValue { _, _ -> signOut() } }
    }

    /**
     * Without the storage permission, the rationale dialog is shown if Android asks for one;
     * otherwise the permission is requested. With the permission, the gallery opens at once.
     */
    fun pickPhoto() {
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                PermissionDialog(2L).show(fragmentManager, null)
            else
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_REQUEST)
        } else {
            launchGalleryIntent()
        }
    }

    private fun launchGalleryIntent() {
        // Before KitKat the picker is a GET_CONTENT chooser for any image; from KitKat on it is
        // ACTION_PICK on the external image store.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivityForResult(Intent.createChooser(intent, "Select Photo"), PICK_PHOTO_REQUEST)
        } else {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivityForResult(intent, PICK_PHOTO_REQUEST)
        }
    }

    /**
     * All cleanup runs in the completion listener, so it follows the sign-out task whether that
     * task succeeds or fails.
     */
    private fun signOut() {
        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener {
                    UserData.clearPreferences(this)
                    getFirebaseAnalytics().logEvent("sign_out", null)
                    KGL.setExpireTimeAndPersist(0L)
                    kgl.familyState = -2
                    kgl.user.setFamKey(null)
                    kgl.family.clear()
                    PreferenceManager.getDefaultSharedPreferences(this).edit().run {
                        // Putting null for a key removes it from SharedPreferences.
                        putString("inviteLink2", null)
                        apply()
                        commit()
                    }
                    // The splash screen is started before the main activity and this screen are
                    // finished.
                    startActivity(Intent(this, SplashScreen::class.java))
                    KGL.mainActivityRef?.get()?.finish()
                    finish()
                }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // For the radio request, an empty or denied result unchecks the switch without animation.
        if (requestCode == RADIO_PERMISSION_REQUEST) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) radioSwitch.setCheckedImmediately(false)
        } else {
            // For the storage request, a non-empty result opens the gallery.
            if (!grantResults.isEmpty()) {
                launchGalleryIntent()
            }
        }
    }

    /**
     * This works in two stages: the gallery result starts the crop screen, and the crop screen's
     * result is decoded and applied.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_PHOTO_REQUEST && resultCode == RESULT_OK) {
            // The crop is a fixed 1:1 oval at a requested 256×256 size, saved as PNG at quality
            // 100, over the accent colour at alpha 136 out of 255.
            CropImage.activity(data!!.data)
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .setMultiTouchEnabled(true)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent).withAlpha(136))
                    .setAutoZoomEnabled(true)
                    .setRequestedSize(256, 256)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .setOutputCompressQuality(100)
                    .start(this)
        } else if (requestCode == CROP_IMAGE_REQUEST) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                val input = contentResolver.openInputStream(result.uri)
                // use closes the stream once the bitmap has been decoded.
                val bitmapSource = input.use { BitmapFactory.decodeStream(it) }

                // The decoded image goes through toCircleBitmap before it is applied.
                val bitmap = bitmapSource.toCircleBitmap()
                applyProfilePhoto(bitmap)
            } else if (resultCode == CROP_ERROR_RESULT) {
                result.error.logThrowable()
            }
        }

    }

    /**
     * The new photo is shown, cached in memory and on disk, and uploaded as WEBP at quality 100
     * under <familyKey>/<userId>. PhotoUploadListener handles the successful upload.
     */
    private fun applyProfilePhoto(bitmap: Bitmap) {
        photoButton.setImageBitmap(bitmap)
        val photoName = kgl.userId
        KGL.photoCache.put(photoName, bitmap)
        // The cached "<userId>_marker" entry is dropped, so the old one is not reused after the
        // photo changes.
        KGL.photoCache.remove(photoName + "_marker")
        saveBitmapToCache(photoName, bitmap)
        val os = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, os)

        FirebaseStorage.getInstance()
                .getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com")
                .child(kgl.familyKey)
                .child(photoName)
                .putBytes(os.toByteArray())
                .addOnSuccessListener(PhotoUploadListener(photoName))
    }

    /**
     * Sets the display name and a photo URI built from authority "none" and path "nothing". Once
     * that succeeds the membership is removed; a failure is reported and the membership is kept.
     */
    private fun updateFirebaseProfile() {
        val auth = FirebaseAuth.getInstance()
        val task = auth.currentUser?.updateProfile(UserProfileChangeRequest.Builder()
                .setDisplayName(kgl.user.getName())
                .setPhotoUri(Uri.Builder()
                        .authority("none")
                        .appendPath("nothing")
                        .build())
                .build())
        // With no signed-in user there is no update task, so the membership is removed at once.
        if (task == null) {
            removeMembership()
        } else {
            task.addOnSuccessListener { removeMembership() }.addOnFailureListener(CrashReportFailureListener)
        }
    }

    fun showPlaceholderPicker(view: View) {
        // The placeholder set depends on getRole(): the kids array when it is true, the parents
        // array otherwise.
        val imagesArray: TypedArray = if (kgl.user.getRole()) {
            resources.obtainTypedArray(R.array.kids_placeholders)
        } else {
            resources.obtainTypedArray(R.array.parents_placeholders)
        }
        val imagesList = IntArray(imagesArray.length())
        for (i in imagesList.indices) {
            // Resource ids are copied out before recycle(), since the TypedArray cannot be read
            // afterwards; an entry with no resource gives 0.
            imagesList[i] = imagesArray.getResourceId(i, 0)
        }
        imagesArray.recycle()
        val dialog = PlaceholderPickerFragment()
        dialog.setClickListener(View.OnClickListener { v ->
            dialog.dismiss()
            // A tag of -1 means a real photo; any other tag is an index into imagesList.
            if (v.tag == -1) {
                pickPhoto();
            } else {
                val drawable = resources.getDrawable(imagesList[v.tag as Int])
                // The placeholder is drawn on a 256×256 white canvas with bounds 8,16,248,256.
                // That is a 240×240 image with 8 px on each side, 16 px at the top and none at the
                // bottom.
                var bitmap: Bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                drawable.setBounds(8, 16, 248, 256)
                drawable.draw(canvas)
                val circularBitmap = bitmap.toCircleBitmap()
                // The square source is recycled once the circular copy exists, and only the copy
                // is kept.
                bitmap.recycle()
                bitmap = circularBitmap
                applyProfilePhoto(bitmap)
            }

        })
        // The picker is shown with the platform fragmentManager.
        dialog.show(fragmentManager, "picker")
    }

    override fun onBackPressed() {
        KGL.mainActivityRef?.get()?.finish()
        val intent = Intent(this, MainActivity::class.java);
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
        finish()
    }

    companion object {
        private const val PICK_PHOTO_REQUEST = 100
        /**
         * The crop codes come from CropImage, so onActivityResult matches the crop library's own
         * request and error values.
         */
        private const val CROP_IMAGE_REQUEST = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
        private const val CROP_ERROR_RESULT = CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
        private const val STORAGE_PERMISSION_REQUEST = 723
        private const val RADIO_PERMISSION_REQUEST = 5792
    }

}
