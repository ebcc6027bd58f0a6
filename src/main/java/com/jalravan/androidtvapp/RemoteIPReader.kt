package com.jalravan.androidtvapp

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Fetches a response body over HTTPS on a worker thread and hands it to every registered listener
 * on the main thread.
 */
class RemoteIPReader {
    lateinit var strParams :String
    private val mListeners = HashSet<RemoteIPReaderListener>()
    var ipaddr: String = ""
    interface RemoteIPReaderListener {
        fun onResponse(status: Boolean, responseBody: String)
    }

    /**
     * Each call starts a new single-thread executor and runs one fetch on it. The executor is
     * shut down at once, so its thread ends when the fetch is done.
     */
    fun execute(vararg params: String) {
        val executor = Executors.newSingleThreadExecutor()
        val myRunnable = AsyncRunnable()
        executor.submit(myRunnable)
        executor.shutdown()
    }

    inner class AsyncRunnable : Runnable {
        /**
         * Bound to the main looper, so onPostExecute and the listeners run on the UI thread and
         * not the worker.
         */
        var handler = Handler(Looper.getMainLooper())
        private var result: Boolean = false

        override fun run() {
            result = doInBackground()
            handler.post {
                onPostExecute(result)
            }
        }
    }
    fun readStream(inputStream: InputStream):String {
        val reader = BufferedReader(InputStreamReader(inputStream))
        // use closes the reader after readText, and the whole body is returned as one string,
        // including any trailing newline.
        return reader.use { it.readText() }
    }

    // バックグラウンドで行う処理
    fun doInBackground(): Boolean {
        try {
            val url = URL("https://www.vpn-service.example/support/vpn/cgi-bin/remote.cgi")
            val con = url.openConnection() as HttpURLConnection
            con.connect()

            // check for correct response code
            if (con.responseCode != HttpURLConnection.HTTP_OK) {
                // Server returned HTTP error code.
                val msg = "Server returned HTTP " + con.responseCode + " " + con.responseMessage
                Log.d("SekaiVPN" , msg)
                // On any status other than 200, ipaddr keeps its previous value, and listeners
                // still receive it with false.
                return false
            }

            // If connection is successful, read the response body
            val inputStream = con.inputStream

            ipaddr = readStream(inputStream)

            Log.d("SekaiVPN", ipaddr)

            return true

        } catch (e: Exception) {
            Log.d("SekaiVPN", e.toString())
        }
        // Any exception ends up here and reports false.
        return false
    }

    // UI スレッドで行う処理
    fun onPostExecute(result: Boolean) {
        for (listener in mListeners) {
            listener.onResponse(result, ipaddr)
        }
    }
    /**
     * Null is ignored, and the set keeps each listener only once.
     */
    fun registerListener(listener: RemoteIPReaderListener?) {
        if (listener != null) {
            mListeners.add(listener)
        }
    }

    fun unregisterListener(listener: RemoteIPReaderListener?) {
        mListeners.remove(listener)
    }
}
