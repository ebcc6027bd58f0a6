/*
 * Checks a user's id and password against a remote auth endpoint on a background thread and
 * reports the result to registered listeners. doInBackground builds an OkHttp client that answers
 * HTTP digest challenges, posts the credentials as multipart form data and maps the reply to an
 * Int. AsyncTask then passes that Int to onPostExecute, which sends it to every listener, so
 * listeners should be registered before execute is called.
 */
package com.jalravan.androidtvapp

import android.os.AsyncTask
import android.util.Log
import com.burgstaller.okhttp.AuthenticationCacheInterceptor
import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

class Authenticator : AsyncTask<Any, Any, Int>() {
    interface AuthenticatorStateListener {
        fun onAuth(status: Int)
    }
    private val mListeners: HashSet<AuthenticatorStateListener> = HashSet()

    private fun buildHttpClient(username: String, password: String): OkHttpClient {
        val authenticator = DigestAuthenticator(Credentials(username, password))
        // The decorator and the interceptor share this one map, so a digest challenge answered
        // once can be reused for later requests from this client.
        val authCache: MutableMap<String, CachingAuthenticator> = ConcurrentHashMap()
        return OkHttpClient.Builder()
            .authenticator(
                CachingAuthenticatorDecorator(
                    authenticator,
                    authCache
                )
            )
            .addInterceptor(AuthenticationCacheInterceptor(authCache))
            .build()
    }

    // Returns 0 when the credentials are accepted, 1 when rejected and -1 on failure
    override fun doInBackground(vararg params: Any?): Int {
        // Expects at least two String params, id then password; fewer params or other types throw
        // here, before the try block, and do not become -1.
        val uid = params[0] as String
        val pass = params[1] as String
        val client = buildHttpClient("API_USERNAME", "API_PASSWORD")

        val bodyAttr = MultipartBody.Builder()
            .addFormDataPart("id", uid)
            .addFormDataPart("password", pass)
            .build()

        val request = Request.Builder()
            .url("https://auth.service.example/sekai_cm/auth")
            .post(bodyAttr)
            .build()

        try {
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return -1
            }
            val resp = response.body?.string()
            // Only a body that, after trimming, is exactly {"code":0} counts as accepted; any
            // other successful reply, including an empty or null body, yields 1.
            return if(resp?.trim() == "{\"code\":0}") {
                0
            } else {
                1
            }
        } catch (e: Exception) {
            // Network or I/O failures are logged and fall through to the -1 return below.
            Log.e("Error", e.toString())
        }

        return -1
    }

    override fun onPostExecute(status: Int) {
        for (listener in mListeners) {
            listener.onAuth(status)
        }
    }

    fun registerListener(listener: AuthenticatorStateListener?) {
        if (listener != null) {
            mListeners.add(listener)
        }
    }

    fun unregisterListener(listener: AuthenticatorStateListener?) {
        mListeners.remove(listener)
    }
}
