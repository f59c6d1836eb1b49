package com.norleren.gl.chat

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.norleren.gl.SplashScreen
import com.norleren.gl.session.getKglFromActivity

/**
 * The family chat on its own screen (opened from a chat notification, or when the chat cannot be
 * shown in place on the map screen). It hosts ChatFragment, which sets the title, handles the menu
 * and the up button, and clears the chat notification when it starts.
 */
class ChatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The chat lives under the family's key; without a family the launcher decides where to go.
        if (getKglFromActivity().familyState != 0) {
            startActivity(Intent(this, SplashScreen::class.java))
            finish()
            return
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After a re-creation the fragment manager has already put the fragment back.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, ChatFragment()).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        ChatActivity.isVisible = true
    }

    override fun onPause() {
        ChatActivity.isVisible = false
        super.onPause()
    }

    companion object {
        /**
         * True while a family chat is on screen (this activity, or the chat shown in place on the
         * main screen); chat pushes are then not shown as notifications.
         */
        @Volatile
        var isVisible: Boolean = false
    }
}
