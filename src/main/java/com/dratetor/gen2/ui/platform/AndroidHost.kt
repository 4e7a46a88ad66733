package com.dratetor.gen2.ui.platform

import android.content.Context
import androidx.activity.ComponentActivity

/**
 * The running Android activity and its application [context], registered
 * through [attach] and released through [detach]. Listeners in
 * [resumedListeners] run each time the activity resumes.
 */
object AndroidHost {
    lateinit var context: Context
        private set
    var activity: ComponentActivity? = null
        private set

    internal var resumed = false

    fun attach(activity: ComponentActivity) {
        // Holds the application context rather than the activity, so it stays valid after the
        // activity goes.
        this.context = activity.applicationContext
        this.activity = activity
    }

    fun detach(activity: ComponentActivity) {
        // Clears only when the same activity detaches, so a late detach from an old activity
        // cannot drop a newer one that already attached.
        if (this.activity === activity) this.activity = null
    }

    internal val resumedListeners = mutableListOf<() -> Unit>()

    fun onResume() {
        resumed = true
        // Iterates a copy, so a listener may add or remove listeners while being called.
        resumedListeners.toList().forEach { it() }
    }

    fun onPause() {
        resumed = false
    }
}
