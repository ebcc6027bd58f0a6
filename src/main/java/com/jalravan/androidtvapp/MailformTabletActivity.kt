/*
 * Collects a reply address and an inquiry body, checks them, and passes them to a MailService
 * whose result comes back through onMailSend. On the send click, validation runs in a fixed order.
 * It either shows one error dialog, or it disables all four controls and starts the send with this
 * activity registered as listener. onMailSend re-enables the controls. On success it returns to
 * MainActivityTablet and finishes; on failure it shows a dialog and keeps the form. The close
 * button returns the same way, and Common.changeWallImage runs at creation and on every
 * configuration change.
 */
package com.jalravan.androidtvapp

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MailformTabletActivity : AppCompatActivity() ,MailService.MailServiceStateListener{
    private var mailaddr: EditText? = null
    private var mailbody: EditText? = null
    private var sendbutton: Button? = null
    private var closebutton: Button? = null

    fun isValidEmail(inputEmailAddress: String): Boolean {
        val regex =
            "[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.+[a-z]+".toRegex()
        return regex.matches(inputEmailAddress)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Common.changeWallImage(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mailform_tablet)

        Common.changeWallImage(this)

        mailaddr = findViewById(R.id.fid_mailaddr)
        mailbody = findViewById(R.id.fid_mail_body)
        sendbutton = findViewById(R.id.fid_next_button)
        closebutton = findViewById(R.id.fid_close_button)

// 閉じる/戻る
        var m = findViewById<TextView>(R.id.fid_close_button)
        // Returns to MainActivityTablet with the same extra used on success, and finishes this
        // form so it does not stay behind it.
        m.setOnClickListener(View.OnClickListener {
            val intentMainActivity = Intent(
                this@MailformTabletActivity,
                MainActivityTablet::class.java
            )
            intentMainActivity.putExtra("com.jalravan.androidtvapp", "send message")
            startActivity(intentMainActivity)
            finish()

        })

        // 次カード
        m = findViewById<TextView>(R.id.fid_next_button)
        m.setOnClickListener(View.OnClickListener {
            var mailaddr_err = false
            var mailbody_err = false

            //***********************
            //入力チェック
            //***********************
            var messagetext = ""
            // A null text makes this comparison false, so a missing view is not reported as empty
            // here.
            if (mailaddr?.text?.length == 0) {
                messagetext += "返信先メールアドレスを入力してください"
                mailaddr_err = true
            }

            // With both fields empty, messagetext keeps only the address message, and mailbody_err
            // still blocks the send.
            if (mailbody?.text?.length == 0) {
                // アドレス未入力のメッセージを優先する
                if (!mailaddr_err) {
                    messagetext = "お問い合わせ内容を入力してください"
                }
                mailbody_err = true
            }

            // The format check runs only on a non-empty address. A malformed one overrides the
            // body message: address "abc" with an empty body shows the address message.
            if (!mailaddr_err) {
                if (!isValidEmail(mailaddr?.text.toString())) {
                    mailaddr_err = true
                    messagetext = "返信先メールアドレスを入力してください"
                }
            }

            if (!mailaddr_err && !mailbody_err) {
                //入力完了。メール送信実行
                var addr = mailaddr?.text.toString()
                var bodyText = mailbody?.text.toString()
                var mailService = MailService()
                // Registering this activity lets the service report its result to onMailSend.
                mailService.registerListener(this)
                mailService.execute(DataHolder.username, "192.168.1.1", addr, bodyText)

                // Disabling every control stops a second send or leaving the screen until
                // onMailSend re-enables them.
                mailaddr?.isEnabled = false
                mailbody?.isEnabled = false
                sendbutton?.isEnabled = false
                closebutton?.isEnabled = false
            } else {
                //エラーダイアログ表示
                AlertDialog.Builder(this)
                    .setTitle("セカイVPN")
                    .setMessage(messagetext)
                    .setPositiveButton("OK", null)
                    .show()
            }
        })
    }

    /**
     * Both branches re-enable the controls the send click disabled. Only a true status leaves the
     * screen, so after a false one the typed address and body stay for a retry.
     */
    override fun onMailSend(status: Boolean) {
        if (status) {
            //送信成功。送信完了のトーストを出して　MainActivityを再表示
            Toast.makeText(applicationContext, "送信完了しました。", Toast.LENGTH_LONG).show()
            mailaddr?.isEnabled = true
            mailbody?.isEnabled = true
            sendbutton?.isEnabled = true
            closebutton?.isEnabled = true

            val intentMainActivity = Intent(
                this@MailformTabletActivity,
                MainActivityTablet::class.java
            )
            intentMainActivity.putExtra("com.jalravan.androidtvapp", "send message")
            startActivity(intentMainActivity)
            finish()

        } else {
            AlertDialog.Builder(this)
                .setTitle("送信失敗しました")
                .setMessage("VPNが切断されていることを確認し、再度送信してください。")
                .setPositiveButton("OK", null)
                .show()
            mailaddr?.isEnabled = true
            mailbody?.isEnabled = true
            sendbutton?.isEnabled = true
            closebutton?.isEnabled = true

        }
    }

    /**
     * Replaces whatever fragment is in fid_container with a new SendErrorFragment.
     */
    fun showSendErrorFragment(){
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fid_container, SendErrorFragment())
            commit()
        }
    }
}
