package com.ixratra.photofast.file.NSFileSystem

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import org.robolectric.Robolectric

/**
 * Stands in for the part of Android's process start that Robolectric leaves out: before the
 * Application's onCreate, the platform creates the content providers the manifest declares (the
 * Facebook SDK's and lifecycle-process's initializers among them). Robolectric uses this class in
 * place of CustomizeApplication in every test, because its name is "Test" + that name.
 */
class TestCustomizeApplication : CustomizeApplication() {
    override fun onCreate() {
        // A new process starts with FileProvider's cache of folders empty; Robolectric keeps it across tests.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        super.onCreate()
    }
}
