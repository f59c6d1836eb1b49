/*
 * Shows an about screen with the family and user IDs from the session object, which a tap copies
 * to the clipboard, plus a feedback button, a fixed version label and a button that opens the
 * open-source licenses list; the activity finishes itself as soon as it stops.
 */
package com.norleren.gl

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.norleren.gl.session.getKglFromContext
import com.norleren.gl.session.sendFeedbackEmail
import gl.kid.alert.R
import org.jetbrains.anko.clipboardManager

class AboutActivity : AppCompatActivity() {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // One string serves both the label and the clipboard, so the copied text always matches
        // what is shown.
        val idText = "Family ID: ${getKglFromContext().familyKey}" + "\n" +
                "User ID: ${getKglFromContext().userId}"
        findViewById<TextView>(R.id.ids_view).apply {
            text = idText
            setOnClickListener {
                this@AboutActivity.clipboardManager.text = idText
                Toast.makeText(it.context, "Copied to clipboard", Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { it.context.sendFeedbackEmail() }

        // The non-null assertion holds because setSupportActionBar ran just above with the
        // layout's toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.version_name).text = "v4.4.4-arm"
        findViewById<TextView>(R.id.oss_button).setOnClickListener {
            startActivity(Intent(this@AboutActivity, OssLicensesMenuActivity::class.java))
        }
    }

    /**
     * Finishing on stop means leaving this screen destroys it, so the IDs are read again each time
     * it is opened.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }
}
