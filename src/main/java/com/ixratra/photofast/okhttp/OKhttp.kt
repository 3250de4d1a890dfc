package com.ixratra.photofast.okhttp

import com.ixratra.photofast.base.ArchLifecycleApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Downloads a URL into a temporary file of the cache folder. The callback runs on OkHttp's worker
 * thread with (true, file) or (false, file); the caller deletes the file.
 */
class OKhttp {
    private var onFileDownload: ((Boolean, File) -> Unit)? = null

    fun setOnFileDownload(callback: (Boolean, File) -> Unit): OKhttp {
        onFileDownload = callback
        return this
    }

    fun downloadFileAsync(url: String) {
        // The temporary file takes the URL's file name (e.g. "123_n.jpg"), so copies keep it.
        val file = File(File(ArchLifecycleApp.sContext.cacheDir, "okhttp").apply { mkdirs() },
            url.substringBefore('?').substringAfterLast('/'))
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            onFileDownload?.invoke(false, file)
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onFileDownload?.invoke(false, file)
            }

            override fun onResponse(call: Call, response: Response) {
                val isSuccess = try {
                    response.use {
                        val body = it.body()
                        if (it.isSuccessful && body != null) {
                            file.outputStream().use { out -> body.byteStream().copyTo(out) }
                            true
                        } else {
                            false
                        }
                    }
                } catch (e: IOException) {
                    false
                }
                onFileDownload?.invoke(isSuccess, file)
            }
        })
    }

    companion object {
        private val client = OkHttpClient()
    }
}
