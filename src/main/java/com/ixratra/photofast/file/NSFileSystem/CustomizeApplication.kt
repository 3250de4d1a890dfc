package com.ixratra.photofast.file.NSFileSystem

import android.content.Context
import com.ixratra.photofast.base.ArchLifecycleApp
import com.qualerex.ns108xalib.NS108XFSManager

/**
 * The app's Application. It extends ArchLifecycleApp, whose onCreate and process observer keep
 * running, and holds the one manager of the accessory's file system.
 */
open class CustomizeApplication : ArchLifecycleApp() {

    lateinit var fsManager: NS108XFSManager
        private set

    override fun onCreate() {
        super.onCreate()
        init()
    }

    /**
     * Creates the manager on the first call; later calls do nothing.
     */
    @Synchronized
    fun init() {
        if (!::fsManager.isInitialized) {
            fsManager = NS108XFSManager(this)
        }
    }

    companion object {
        @JvmStatic
        fun getAppContext(): Context = ArchLifecycleApp.sContext
    }
}
