/*
 * Base for push notifications sent through OneSignal, where subclasses supply a type, a value and
 * the JSON payload for a recipient id string. send resolves recipients through PushRegistry,
 * posts, and reports the outcome to an optional callback. If no ids are known yet, it reloads
 * PushRegistry from the family and retries through defer, which counts attempts per instance. On
 * failure it re-registers each invalid player id, and SAFE and DANGER pushes append one row to the
 * family log in the database.
 */
package com.norleren.gl.backend

import android.util.Log
import com.droid.extensions.time.now
import com.google.firebase.database.Exclude
import com.norleren.gl.KGL
import com.norleren.gl.session.FirePigException
import com.norleren.gl.session.getKglInstance
import com.norleren.gl.session.logThrowable
import com.onesignal.OneSignal
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * A class representing a push notification, meant to be subclassed for more specific data
 */
abstract class Pushable {

    /**
     * Exclude keeps kgl out of Firebase serialisation, and lazy resolves the instance on first
     * use, giving null when there is none.
     */
    @get:Exclude protected val kgl: KGL? by lazy { getKglInstance() }
    /**
     * The counter is never reset, so an object gets at most four deferred sends in its lifetime.
     */
    private var retries = 0
    /** The movements-log row is written once, at the first attempt that reaches the push service. */
    private var logged = false

    protected abstract fun json(ids: String) : JSONObject

    /**
     * The default is 3600 seconds; MAX_TTL allows up to 86400.
     */
    protected open val ttl: Int get() = 60 * 60

    abstract val type: Int

    abstract val value: String

    /**
     * Allows four retries, each one second later on a new Timer that ends with its run, and returns
     * false after that. The retry reports to the same callback.
     */
    open fun defer(recipient: String?, callback: ((Boolean) -> Unit)? = null): Boolean {
        // The comparison uses the value before the increment, so counts 0 to 3 schedule a retry;
        // the counter still grows on refused calls.
        return if (retries++ < 4) {
            Timer().also { timer -> timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    send(recipient, callback)
                }
            }, 1000) }
            true
        } else {
            false
        }
    }

    open fun send(recipient: String? = null, callback: ((Boolean) -> Unit)? = null) {
        if (kgl == null) {
            FirePigException.logger.log("Pushable: Failed to get app context")
            return
        }

        // This returns, like the null-kgl case above it, without invoking the callback.
        if (kgl!!.familyState < 0) {
            Log.wtf("¯\\_(ツ)_/¯", "Id or famkey is null")
            return
        }

        // Types below 10, such as DANGER (-1) or MESSAGE (0), also reach parents. A null recipient
        // means everyone (0), KIDS maps to -1, PARENTS to 1, and any other string is taken as a
        // single member id.
        val includeParents = type < 10
        val ids: String = when (recipient) {
            null -> PushRegistry.buildIdList(0, includeParents)
            KIDS -> PushRegistry.buildIdList(-1, includeParents)
            PARENTS -> PushRegistry.buildIdList(1, includeParents)
            else -> PushRegistry.getQuotedId(recipient)
        }

        // With an empty family the method returns without calling the callback; otherwise the
        // callback gets false only once defer refuses.
        if (ids == "") {
            /* No recipient ids yet, presumably the initial download of the member list
               has not completed yet. */

            if (kgl!!.family.size > 0) {
                PushRegistry.setFamily(kgl!!.family)
                if (!this.defer(recipient, callback)) callback?.invoke(false)
            }
            return
        }

        OneSignal.postNotification(json(ids), object : OneSignal.PostNotificationResponseHandler {
            override fun onSuccess(result: JSONObject?) {
                callback?.invoke(true)
            }

            override fun onFailure(response: JSONObject) {
                callback?.invoke(false)
                Log.wtf("Push delivery error", response.toString())
                Requirement.INTERNET.isMet(kgl!!)
                try {
                    // getJSONObject throws when the response has no "errors" object, and that
                    // sends control to the catch, where a response mentioning "unknown" is
                    // deferred.
                    val errors = response.getJSONObject("errors")
                    if (errors.has("invalid_player_ids")) {
                        val array = errors.getJSONArray("invalid_player_ids")
                        for (i in 0 until array.length()) {
                            val id = array.getString(i)
                            PushRegistry.retryPushRegistration(id, this@Pushable)
                        }
                    }
                } catch (e: Exception) {
                    if (response.toString().toLowerCase(Locale.US).contains("unknown")) {
                        /* Retry a few times */
                        defer(recipient)
                    } else {
                        FirePigException.logger.log(response.toString())
                        e.logThrowable("Pushable")
                    }
                }
            }
        })

        if (!logged && (type == SAFE || type == DANGER)) {
            logged = true
            Companion.reference.push().setValue(mapOf(
                "id" to kgl!!.userId,
                "message" to "${if (type == SAFE) "entered" else "outof"}://$value",
                "timestamp" to now()
            ))
        }
    }

    companion object {
        /**
         * As a getter, the path is rebuilt on each access from the current familyKey, and it
         * throws if no instance exists.
         */
        private val reference get() = DatabaseManager.instance.reference.child("/enlv/${getKglInstance()!!.familyKey}")

        const val MESSAGE = 0
        const val PARENTS = "par"
        const val KIDS = "kids"
        const val MAX_TTL = 60 * 60 * 24

        const val DANGER = -1
        const val SAFE = 1
        const val GPS_DISABLED = -3
        const val BATTERY_LOW = -4
        const val SHUTDOWN = -5
    }
}
