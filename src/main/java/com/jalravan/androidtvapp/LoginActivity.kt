/*
 * Signs a user in on the non-tablet layout. The form is refilled from saved profile values and the
 * username is checked locally. Both entries are then saved and passed to an Authenticator, which
 * reports back through onAuth. On success it routes to the main screen and closes; on failure it
 * shows the auth error. A help button swaps UserPassFragment into the container.
 */
package com.jalravan.androidtvapp

import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.burgstaller.okhttp.AuthenticationCacheInterceptor
import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator

import java.util.concurrent.ConcurrentHashMap

import kotlin.text.Regex

import okhttp3.OkHttpClient

class LoginActivity : AppCompatActivity(), Authenticator.AuthenticatorStateListener {
	private lateinit var authenticator: Authenticator

	/**
	 * Builds a Digest-auth OkHttp client in which the decorator stores each successful
	 * authenticator in authCache, and the interceptor reads that same map to add credentials to
	 * later requests for the same host up front.
	 */
	private fun buildHttpClient(username: String, password: String): OkHttpClient {
		val authenticator = DigestAuthenticator(
			Credentials(
				username,
				password
			)
		)
		val authCache = ConcurrentHashMap<String, CachingAuthenticator>()
		val cachingAuthenticator = CachingAuthenticatorDecorator(authenticator, authCache)
		val authInterceptor = AuthenticationCacheInterceptor(authCache)
		return OkHttpClient.Builder()
			.authenticator(cachingAuthenticator)
			.addInterceptor(authInterceptor)
			.build()
	}

	/**
	 * The lateinit field is set only by a login click, so without the isInitialized check, closing
	 * the screen before any attempt would throw UninitializedPropertyAccessException.
	 */
	override fun onDestroy() {
		// A closed login screen no longer takes the result of an auth still running.
		if (::authenticator.isInitialized) authenticator.unregisterListener(this@LoginActivity)
		super.onDestroy()
	}

	/**
	 * Status 0 means success and any other value means failure, and on failure the username error
	 * is hidden so only the auth error shows.
	 */
	override fun onAuth(status: Int) {
		if (status != 0) {
			val userNameErr = findViewById<TextView>(R.id.textUserNameErr)
			userNameErr.visibility = View.INVISIBLE
			val textAuthErr = findViewById<TextView>(R.id.textAuthErr)
			textAuthErr.visibility = View.VISIBLE
		} else {
			//ログイン成功後、メイン画面へ遷移する
			Common.Route(this, "MainActivity")
			finish()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		Log.d("SekaiVPN", "LoginActivity:onCreate")
		setContentView(R.layout.activity_login)

		//最初前回値のテキストをセット
		DataHolder.username = DataHolder.getProfileString(this, "username", "")
		// Missing profile values come back as an empty string, so the fields start empty on first
		// run, and the text is set before the filter below is attached, so a saved value never
		// passes through it.
		DataHolder.password = DataHolder.getProfileString(this, "password", "")
		var tmpText = findViewById<EditText>(R.id.editTextUsername)
		tmpText.setText(DataHolder.username)
		tmpText = findViewById(R.id.editTextPassword)
		tmpText.setText(DataHolder.password)

		//入力フォームバリデーション。半角英数字と一部記号のみ
		val editUsername = findViewById<EditText>(R.id.editTextUsername)
		// Each inserted chunk is tested whole against the pattern, so a matching chunk is kept,
		// while returning an empty string drops the entire chunk, which means a paste with one
		// disallowed character inserts nothing.
		editUsername.filters = arrayOf<InputFilter>(
			InputFilter { source, start, end, dest, dstart, dend ->
				val allowedCharacterSet = "^[0-9a-zA-Z@¥.¥_¥¥-]+$"
				val input = source.toString()
				if (input.matches(Regex(allowedCharacterSet))) source else ""
			}
		)

		//ユーザー名がskで始まらない場合エラー表示
		findViewById<Button>(R.id.loginButton).setOnClickListener {
			val userNameErr = findViewById<TextView>(R.id.textUserNameErr)
			userNameErr.visibility = View.INVISIBLE
			val textAuthErr = findViewById<TextView>(R.id.textAuthErr)
			textAuthErr.visibility = View.INVISIBLE
			val username = findViewById<EditText>(R.id.editTextUsername)
			val usernameStr = username.text.toString()
			val passwordStr = findViewById<EditText>(R.id.editTextPassword).text.toString()
			// Three characters are the minimum, so "sk" alone is rejected, and this check also
			// keeps the index reads below in range.
			if (usernameStr.length <= 2) {
				val userNameErrV = findViewById<TextView>(R.id.textUserNameErr)
				userNameErrV.visibility = View.VISIBLE
				return@setOnClickListener
			}
			// The check is case-sensitive, so "sk123" passes while "SK123" and "ks123" show the
			// username error.
			if (usernameStr[0] != 's' || usernameStr[1] != 'k') {
				val userNameErrV = findViewById<TextView>(R.id.textUserNameErr)
				userNameErrV.visibility = View.VISIBLE
				return@setOnClickListener
			}
			//ログインした内容を保存しておく
			DataHolder.username =
				findViewById<EditText>(R.id.editTextUsername).text.toString()
			DataHolder.password =
				findViewById<EditText>(R.id.editTextPassword).text.toString()
			DataHolder.setProfileString(this@LoginActivity, "username", DataHolder.username)
			DataHolder.setProfileString(this@LoginActivity, "password", DataHolder.password)
			authenticator = Authenticator()
			authenticator.registerListener(this@LoginActivity)
			authenticator.execute(DataHolder.username, DataHolder.password)
		}

		findViewById<View>(R.id.fid_question).setOnClickListener {
			val fragment = UserPassFragment()
			val transaction = supportFragmentManager.beginTransaction()
			// Because replace is not followed by addToBackStack, Back closes the activity instead
			// of removing the fragment, and commit takes effect asynchronously.
			transaction.replace(R.id.container, fragment)
			transaction.commit()
		}
	}

}
