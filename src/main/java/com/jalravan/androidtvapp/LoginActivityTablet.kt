/*
 * Tablet login screen that sets the wallpaper, refills the form from saved profile values, checks
 * the username locally, then saves the entries and starts an Authenticator that answers through
 * onAuth. On success it opens MainActivityTablet and closes, while on failure it shows the auth
 * error. Both forget-password controls open ForgetPasswordTabletActivity and finish this screen,
 * whose close controls start a new login screen, so onCreate reloads the saved values on return.
 */
package com.jalravan.androidtvapp

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.burgstaller.okhttp.AuthenticationCacheInterceptor
import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator

import java.util.concurrent.ConcurrentHashMap

import okhttp3.OkHttpClient

class LoginActivityTablet : AppCompatActivity(), Authenticator.AuthenticatorStateListener {
	private lateinit var authenticator: Authenticator

	/**
	 * Builds a Digest-auth OkHttp client whose decorator and interceptor share authCache, so an
	 * authenticator that succeeded once supplies credentials for later requests to that host.
	 */
	private fun buildHttpClient(username: String, password: String): OkHttpClient {
		val authenticator = DigestAuthenticator(Credentials(username, password))
		val authCache = ConcurrentHashMap<String, CachingAuthenticator>()
		val cachingAuthenticator = CachingAuthenticatorDecorator(authenticator, authCache)
		val authInterceptor = AuthenticationCacheInterceptor(authCache)
		return OkHttpClient.Builder()
			.authenticator(cachingAuthenticator)
			.addInterceptor(authInterceptor)
			.build()
	}

	/**
	 * Only a login click sets authenticator, so the isInitialized check keeps an early close from
	 * throwing.
	 */
	override fun onDestroy() {
		// A closed login screen no longer takes the result of an auth still running.
		if (::authenticator.isInitialized) authenticator.unregisterListener(this@LoginActivityTablet)
		super.onDestroy()
	}

	/**
	 * Status 0 is success and any other value is failure, and success starts MainActivityTablet
	 * with a string extra keyed by the package name.
	 */
	override fun onAuth(status: Int) {
		if (status != 0) {
			val userNameErr = findViewById<TextView>(R.id.textUserNameErr)
			userNameErr.visibility = View.INVISIBLE
			val textAuthErr = findViewById<TextView>(R.id.textAuthErr)
			textAuthErr.visibility = View.VISIBLE
		} else {
			//ログイン成功後、メイン画面へ遷移する
			val intent = Intent(this, MainActivityTablet::class.java)
			intent.putExtra("com.jalravan.androidtvapp", "send message")
			startActivity(intent)
			finish()
		}
	}

	/**
	 * Called only for configuration changes the activity handles itself, and it repeats the
	 * wallpaper call from onCreate.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		Common.changeWallImage(this)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		Log.d("SekaiVPN", "LoginActivityTablet:onCreate")
		setContentView(R.layout.activity_login_tablet)
		Common.changeWallImage(this)

		//最初前回値のテキストをセット
		DataHolder.username = DataHolder.getProfileString(this, "username", "")
		// An empty string is the default, so on first run both fields start empty.
		DataHolder.password = DataHolder.getProfileString(this, "password", "")
		var tmpText = findViewById<EditText>(R.id.editTextUsername)
		tmpText.setText(DataHolder.username)
		tmpText = findViewById(R.id.editTextPassword)
		tmpText.setText(DataHolder.password)

		// The label and the icon behave the same, and since this screen finishes, the help screen
		// has to start a new login screen to come back.
		findViewById<TextView>(R.id.textViewForgetUserPass).setOnClickListener {
			val intent = Intent(this, ForgetPasswordTabletActivity::class.java)
			startActivity(intent)
			finish()
		}
		findViewById<ImageView>(R.id.imageViewForgetUserPass).setOnClickListener {
			val intent = Intent(this, ForgetPasswordTabletActivity::class.java)
			startActivity(intent)
			finish()
		}

		//ユーザー名がskで始まらない場合エラー表示
		findViewById<Button>(R.id.loginButton).setOnClickListener {
			val userNameErr = findViewById<TextView>(R.id.textUserNameErr)
			userNameErr.visibility = View.INVISIBLE
			val textAuthErr = findViewById<TextView>(R.id.textAuthErr)
			textAuthErr.visibility = View.INVISIBLE
			val username = findViewById<EditText>(R.id.editTextUsername)
			val usernameStr = username.text.toString()
			val passwordStr = findViewById<EditText>(R.id.editTextPassword).text.toString()
			// The username field has no input filter on this layout, so only this length check and
			// the prefix check below guard it, and three characters is the minimum.
			if (usernameStr.length <= 2) {
				val userNameErrV = findViewById<TextView>(R.id.textUserNameErr)
				userNameErrV.visibility = View.VISIBLE
				return@setOnClickListener
			}
			// The prefix check is case-sensitive, so "sk9" passes while "Sk9" shows the username
			// error.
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
			DataHolder.setProfileString(this@LoginActivityTablet, "username", DataHolder.username)
			DataHolder.setProfileString(this@LoginActivityTablet, "password", DataHolder.password)
			// A new Authenticator is made for each attempt, and onDestroy unregisters from the
			// most recent one.
			authenticator = Authenticator()
			authenticator.registerListener(this@LoginActivityTablet)
			authenticator.execute(DataHolder.username, DataHolder.password)
		}
	}
}
