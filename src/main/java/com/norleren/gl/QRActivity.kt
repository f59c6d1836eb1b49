package com.norleren.gl

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.session.getKglFromActivity
import gl.kid.alert.R
import org.jetbrains.anko.dip

/**
 * Web version: the family's web sessions (WebSessionsFragment, a list of ClientListAdapter cards) and pairing a new
 * one. The web page shows its session code (as a QR code and as text); no camera scanner is served here, so the
 * code is typed. Pairing links the session to the family: web/<code> names the family and the member who paired
 * it, and families/<familyKey>/web/<code> lists it, stamped with the pairing time until the page writes its own
 * details there.
 */
class QRActivity : AppCompatActivity() {
    private lateinit var codeInput: EditText
    private lateinit var addButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a family there is nothing to pair with
        if (getKglFromActivity().familyState < 0) {
            finish()
            return
        }
        supportActionBar?.apply {
            setTitle(R.string.web_version_title)
            setDisplayHomeAsUpEnabled(true)
        }
        val pad = dip(16)
        val explanation = TextView(this).apply {
            setText(R.string.web_version_explanation)
            setPadding(pad, pad, pad, 0)
        }
        codeInput = EditText(this).apply {
            setHint(R.string.web_code_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_DONE
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addSession()
                    true
                } else false
            }
        }
        addButton = Button(this).apply {
            setText(R.string.web_code_add)
            setOnClickListener { addSession() }
        }
        val codeRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(pad, 0, pad, 0)
            addView(codeInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(addButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val sessions = FrameLayout(this).apply { id = R.id.web_sessions }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(explanation, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(codeRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(sessions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // After a re-creation the framework restores the list fragment itself
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.web_sessions, WebSessionsFragment()).commit()
        }
    }

    /** Links the typed session code to this family; a code must be a usable database key. */
    private fun addSession() {
        val code = codeInput.text.toString().trim()
        if (!SESSION_CODE.matches(code)) {
            codeInput.error = getString(R.string.web_code_invalid)
            return
        }
        val kgl = getKglFromActivity()
        val familyKey = kgl.familyKey
        val root = DatabaseManager.instance.reference
        addButton.isEnabled = false
        root.child("web").child(code).setValue(mapOf("famKey" to familyKey, "uid" to kgl.userId),
                DatabaseReference.CompletionListener { linkError, _ ->
                    if (linkError != null) {
                        pairingDone(false)
                    } else {
                        root.child("families").child(familyKey).child("web").child(code).child("lastActive")
                                .setValue(ServerValue.TIMESTAMP, DatabaseReference.CompletionListener { listError, _ ->
                                    pairingDone(listError == null)
                                })
                    }
                })
    }

    private fun pairingDone(paired: Boolean) = runOnUiThread {
        addButton.isEnabled = true
        if (paired) codeInput.text.clear()
        Toast.makeText(this, if (paired) R.string.web_session_added else R.string.web_session_failed,
                Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /** Letters, digits, '-' and '_': what a database key may hold of a typed code */
        private val SESSION_CODE = Regex("[A-Za-z0-9_-]+")
    }
}
