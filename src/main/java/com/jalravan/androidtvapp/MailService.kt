/*
 * Sends an inquiry email over SMTP on a worker thread and reports success or failure to registered
 * listeners on the main thread. execute stores four values in shared fields and starts an
 * AsyncRunnable. doInBackground builds the message from those fields, and onPostExecute hands its
 * Boolean to each listener. Because the fields are shared, calling execute again before a send has
 * read them changes that mail.
 */
package com.jalravan.androidtvapp

import android.os.Handler
import android.os.Looper

import java.util.HashSet
import java.util.Properties
import java.util.concurrent.Executors

import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

class MailService {

    /**
     * Expects at least four strings in the order name, IP address, reply address and body, and
     * fewer throw ArrayIndexOutOfBoundsException. Each call gets its own executor, and shutdown
     * lets the submitted task finish before the thread ends.
     */
    fun execute(vararg params: String) {
        fromName = params[0]
        ipaddr = params[1]
        userMailAddr = params[2]
        customerMailBody = params[3]
        Executors.newSingleThreadExecutor().apply { submit(AsyncRunnable()) }.shutdown()
    }

    var fromName = ""
    var ipaddr = ""
    var userMailAddr = ""
    var customerMailBody = ""
    lateinit var strParams : String
    private val mListeners: MutableSet<MailServiceStateListener> = HashSet()

    /**
     * The send runs on the worker thread, and the result is then posted to the main looper, so
     * listeners run on the UI thread.
     */
    inner class AsyncRunnable : Runnable {
        private var result = false
        var handler = Handler(Looper.getMainLooper())
        override fun run() {
            result = doInBackground()
            handler.post {
                onPostExecute(result)
            }
        }
    }

    fun doInBackground(): Boolean {
        val properties = Properties()
        properties["mail.smtp.host"] = "smtp.mail-service.example"
        properties["mail.smtp.auth"] = "true"
        properties["mail.smtp.starttls.enable"] = "true"
        properties["mail.smtp.port"] = "587"
        properties["mail.smtp.debug"] = "true"
        properties["mail.smtp.starttls.enable"] = "false"
        properties["mail.smtp.starttls.required"] = "false"
        properties["mail.smtp.socketFactory.class"] = "javax.net.ssl.SSLSocketFactory"

        try {
            val session = Session.getDefaultInstance(properties, object : javax.mail.Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication? {
                    return PasswordAuthentication(
                        "inquiry@mail-service.example",
                        "SMTP_PASSWORD_PLACEHOLDER"
                    )
                }
            })
            val message: Message = MimeMessage(session)
            message.setFrom(InternetAddress("inquiry@mail-service.example", ""))
            message.setRecipient(
                Message.RecipientType.TO,
                InternetAddress("inquiry@mail-service.example", "")
            )
            message.subject = "セカイVPN_Fireタブレットからの問い合わせ"
            message.setText(
                "下記のユーザーから問合せを受けました。" +
                        "\n            ユーザー名：" + fromName +
                        "\n            IPアドレス：" + ipaddr +
                        "\n            返信先メールアドレス：" + userMailAddr +
                        "\n            お問い合わせ内容：" + customerMailBody
            )
            Transport.send(message)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun onPostExecute(result: Boolean) {
        // The set is read when the result arrives, so a listener registered after execute still
        // hears it, while one removed before then does not.
        for (listener in mListeners) {
            listener.onMailSend(result)
        }
    }

    //メール送信の結果がわかるようにリスナーを準備
    fun registerListener(listener: MailServiceStateListener?) {
        // A null listener is ignored, and a listener added twice is notified only once.
        if (listener != null) {
            mListeners.add(listener)
        }
    }

    fun unregisterListener(listener: MailServiceStateListener?) {
        mListeners.remove(listener)
    }

    //メール送信結果を受け取るリスナー
    interface MailServiceStateListener {
        fun onMailSend(status: Boolean)
    }
}
