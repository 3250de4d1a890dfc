/*
 * Tracks whether the whole app process is in the foreground or background by observing
 * ProcessLifecycleOwner start and stop events. It also keeps the application context in a static
 * field. On stop it may post a keep-in-foreground notification while a backup runs and resets the
 * activity auth counter; on start it clears the background flag.
 */
package com.ixratra.photofast.base

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixratra.photofast.R
import com.ixratra.photofast.utility.BackupAllHelper

open class ArchLifecycleApp : Application(), LifecycleObserver {

    override fun onCreate() {
        super.onCreate()
        Log.d("cacaclock", "ArchLifecycleApp created")
        // This must run first, because sContext is lateinit and reading it before this line
        // throws.
        sContext = applicationContext
        //把ArchLifecycleApp的实例绑定监听,不然没有效果
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        if (BackupAllHelper.isBackupIng) {
            PushHelper().notification(getString(R.string.app_name), getString(R.string.st_keep_foreground), this)
        }

        appInBackground = true
        BaseActivity.resetAuthCounter()
        Log.d("cacaclock", "App in background")

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {

        appInBackground = false
        Log.d("cacaclock", "App in foreground")
    }

    companion object {
        lateinit var sContext: Context
        private var appInBackground: Boolean = false
        fun isAppInBackground() = appInBackground
    }
}
