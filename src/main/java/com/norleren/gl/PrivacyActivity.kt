/*
 * Shows a list of privacy actions through PrivacyAdapter and carries out the one chosen by number
 * in runAction. Value 2 removes the user's history node in the database, 3 deletes the user's
 * photo in Firebase Storage, and 4 calls the cleaner3 function for the whole family. Each result
 * is reported with a Toast, and any other value does nothing. The deleting flag keeps a second
 * action 4 from starting while one is still running.
 */
package com.norleren.gl

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.backend.DatabaseManager
import com.norleren.gl.drawable.CirclesDrawable
import com.norleren.gl.session.getBackIcon
import com.norleren.gl.session.getKglFromActivity
import gl.kid.alert.R
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.listView

class PrivacyActivity : AppCompatActivity() {
    /**
     * True only while a cleaner3 call is outstanding. Both its success and failure listeners clear
     * it.
     */
    private var deleting = false
    fun runAction(value: Int) {
        when(value) {
            2 -> {
                // Builds the path /history/familyKey/userId. The completion listener gets a null
                // error on success.
                DatabaseManager.getInstance().getReference("/history/${getKglFromActivity().familyKey}/${getKglFromActivity().userId}").removeValue(DatabaseReference.CompletionListener { error: DatabaseError?, _ ->
                    if (error == null) {
                        val toast = Toast.makeText(this, "Deleted!", Toast.LENGTH_SHORT)
                        toast.show()
                    } else {
                        val toast = Toast.makeText(this, "Error! ${error.message}", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                })
            }
            3 -> {
                // Deletes the single storage object at /familyKey/userId. A failure whose message
                // is null shows no toast.
                FirebaseStorage.getInstance().getReference("/${getKglFromActivity().familyKey}/${getKglFromActivity().userId}").delete().addOnSuccessListener {_ ->
                    val toast = Toast.makeText(this, "Your photo has been deleted", Toast.LENGTH_LONG)
                    toast.show()
                }.addOnFailureListener {reason ->
                    reason.message?.let {
                        val toast = Toast.makeText(this, it, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
            4 -> {
                // A repeated request is refused with a toast, and the flag stays set.
                if(deleting) {
                    val toast = Toast.makeText(this, "Please, wait. Deletion is on progress...", Toast.LENGTH_LONG)
                    toast.show()
                    return
                } else {
                    deleting = true
                }
                FirebaseFunctions.getInstance().getHttpsCallable("cleaner3")
                        .call(mapOf("famkey" to getKglFromActivity().familyKey))
                        .addOnSuccessListener {
                            // Cleared before the result is read, so the flag is reset even if the
                            // cast below throws.
                            deleting = false
                            val result = it.data as HashMap<*, *>
                            // Success requires status to equal the Int 200. Any other value, or a
                            // missing status, shows the generic error.
                            if (result["status"] == 200) {
                                // For example, a result with status 200 and count 5 shows
                                // "Successfully deleted 5 photos".
                                val toast = Toast.makeText(this, "Successfully deleted ${result["count"]} photos", Toast.LENGTH_LONG)
                                toast.show()
                            } else {
                                val toast = Toast.makeText(this, "Unknown error occured", Toast.LENGTH_LONG)
                                toast.show()
                            }
                        }.addOnFailureListener {
                            deleting = false
                            val toast = Toast.makeText(this, "Error while deleting photos: ${it.localizedMessage}", Toast.LENGTH_LONG)
                            toast.show()
                        }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        linearLayout {
            background = CirclesDrawable()
            orientation = LinearLayout.VERTICAL
            // The id lets setSupportActionBar find this toolbar after the layout is built.
            ankoView({ Toolbar(it) }, 0) {
                id = R.id.activity_toolbar
            }.lparams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            listView {
                adapter = PrivacyAdapter(this@PrivacyActivity)
            }
        }
        setSupportActionBar(findViewById(R.id.activity_toolbar) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(getBackIcon())
        supportActionBar!!.setTitle(getString(R.string.title_privacy_manager))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any menu item, in practice the home/up arrow, closes the screen.
        finish()
        return true
    }
}
