/*
 * Downloads one URL on a background thread into a tmp folder under the app's files directory, then
 * tells listeners whether it worked. doInBackground streams the response in 4 KB chunks and
 * returns null on success or an error text. onPostExecute turns that into status 0 or 1 and passes
 * it with the optional name given as the second parameter. The constructor stores the application
 * context in a top-level variable that the background work reads.
 */
package com.jalravan.androidtvapp

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * This variable is top-level and shared by every Downloader, and each new instance overwrites it.
 */
@SuppressLint("StaticFieldLeak")
lateinit var context: Context

class Downloader(appContext: Context, activity: AppCompatActivity) : AsyncTask<String, Int, String>() {
    private val mListeners: HashSet<DownloadStateListener> = HashSet()
    private var fileName: String? = null
    companion object {
         private var serverXmlFilePath: String? = null
    }
    private var downloadname: String? = null
    interface DownloadStateListener {
        fun onDownload(status: Int, downloadname: String?)
    }
    init {
        context = appContext
    }

    override fun doInBackground(vararg params: String): String? {
        var input: InputStream? = null
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(params[0])
            // The second parameter is optional and is only passed back to listeners as a label.
            if (params.size >= 2){
                downloadname = params[1]
            }
            connection = url.openConnection() as HttpURLConnection
            connection.connect()

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.responseCode +
                        " " + connection.responseMessage
            }
            // download the file
            input = connection.inputStream
            // The file is named after the text following the last slash in the URL, and an
            // existing file with that name is overwritten.
            val u = url.toString().split("/")
            fileName = u[u.size - 1]
            serverXmlFilePath = File(DataHolder.getAppFolder(context) + "/tmp/", fileName!!).absolutePath
            output = FileOutputStream(File(DataHolder.getAppFolder(context) + "/tmp/", fileName!!))
            val data = ByteArray(4096)
            var count: Int
            // read returns -1 at the end of the stream; count holds how many bytes the last read
            // filled, so only that many are written.
            while (input.read(data).also { count = it } != -1) {
                // allow canceling
                if (isCancelled) {
                    input.close()
                    return null
                }
                output.write(data, 0, count)
            }
        } catch (e: Exception) {
            // Any failure, including a missing tmp folder, becomes an error text, which listeners
            // receive as status 1.
            return e.toString()
        } finally {
            try {
                if (output != null) output.close()
                if (input != null) input.close()
            } catch (ignored: IOException) {
            }
            if (connection != null) connection.disconnect()
        }
        return null
    }
    override fun onPostExecute(error: String?) {
        for (listener in mListeners) {
            listener.onDownload(if (error != null) 1 else 0, downloadname)
        }
    }

    fun registerListener(listener: DownloadStateListener?) {
        if (listener != null) {
            mListeners.add(listener)
        }
    }

    fun unregisterListener(listener: DownloadStateListener?) {
        mListeners.remove(listener)
    }
}
