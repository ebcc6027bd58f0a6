/*
 * A singleton appends timestamped lines to a log file whose directory and name are set by Init or
 * the setters. Until both are set, writeln writes nothing. On first use it creates the directory
 * and the file, and starts a new file with a byte-order mark. Any exception is sent to Logcat
 * instead of being thrown.
 */
package com.jalravan.androidtvapp

import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date

//ログ出力にまとめるクラス
object TLogger {

    private var _logPath:String? = null
    private var _logfilename:String? = null

    public fun get_logfilename(): String? {
        return _logfilename
    }

    public fun set_logfilename(i:String?) {
        _logfilename = i
    }

    public fun get_logPath(): String? {
        return _logPath
    }

    public fun set_logPath(i:String?) {
        _logPath = i
    }

    fun Init(logpath:String, logfilename:String) {

        _logPath = logpath
        _logfilename = logfilename

    }
    //データを受け取ってファイルに書き出す
    fun writeln(logString: String) {

        try {

            // Calls made before a directory is set are dropped without any message.
            if (_logPath == null) return
            val logDirPath = _logPath ?: return

            if (_logfilename == null) return
            val logFilename:String = _logfilename ?: return

            val logDirFile = File(logDirPath)

            // mkdir creates only the last directory level, so a missing parent makes createNewFile
            // throw into the catch.
            if (!logDirFile.exists()) logDirFile.mkdir()

            //ファイルがなければ作成
            val logFile = File(logDirFile, logFilename)

            if (!logFile.exists()) {
                logFile.createNewFile()
                // The mark is written only when the file is new, so it stays at the start ahead of
                // appended lines.
                logFile.writeText("\uFEFF")  //BOMを付けるための仕掛け
            }

            FileWriter(logFile, true).use { fileWriter ->
                fileWriter.append(SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Date()) + ":")
                fileWriter.append(logString)
                fileWriter.append("\n")
            }



            print(logString)

        } catch (e: Exception) {
            // The path and the file name are joined with no separator.
            Log.d("SekaiVPN", "${_logPath}${_logfilename}")
            Log.d("SekaiVPN", e.stackTraceToString())
        }

    }
}
