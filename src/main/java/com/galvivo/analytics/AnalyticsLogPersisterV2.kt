/*
 * Keeps analytics log entries in an in-memory deque and persists them as files in a directory
 * under the app's files dir. Producers push entries to either end. A sender takes a batch with
 * getLogTransaction, which pops up to maxLog entries into a HiveLogTransaction registered by key,
 * then calls commit to drop it or rollback to return the entries. saveLogFile writes the whole
 * deque to a new file and clears it, and loadLogFile reads saved files back into the deque and
 * deletes them. Deque access is synchronized on the persister.
 */
package com.galvivo.analytics

import android.text.format.Time
import android.util.Log
import com.galvivo.base.Crypto
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.ui.Resource
import java.io.File
import java.util.Arrays
import java.util.Deque
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONObject

internal class AnalyticsLogPersisterV2(logPath: String) {
    /**
     * Caps how many saved files loadLogFile reads in one call.
     */
    private val LOG_MAX_COUNT = 1000

    var logPath: String = ""
    var logDeque: Deque<JSONObject> = LinkedList<JSONObject>()

    @Volatile
    private var tickCounter: Int = 0
    /**
     * Open transactions keyed by their generated name; only commit removes an entry.
     */
    internal var transactions: HashMap<String, Any> = HashMap<String, Any>()

    /**
     * Creates the log directory up front, so HiveCoreInitializer.initContext must already be set
     * when the persister is built.
     */
    init {
        val context = HiveCoreInitializer.initContext
        this.logPath = logPath
        val dir = File(context.filesDir, this.logPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    @Synchronized
    fun getLogCount(): Int {
        return logDeque.size
    }

    @Synchronized
    fun getLogTransaction(maxLog: Int): HiveLogTransaction {
        val key = generateLogFileName()
        val txn = HiveLogTransaction(this, key)
        transactions.put(key, txn)
        val list = LinkedList<JSONObject>()
        var count = maxLog
        if (count >= getLogCount()) {
            count = getLogCount()
        }
        for (i in 0 until count) {
            val obj: JSONObject? = popLogs()
            if (obj == null) continue
            list.add(obj)
        }
        txn.setLogDeque(list)
        return txn
    }

    @Synchronized
    fun removeTransaction(transactionId: String) {
        transactions.remove(transactionId)
    }

    fun deleteLogFile(filePath: String): Boolean {
        synchronized(this) {
            val context = HiveCoreInitializer.initContext
            return if (Resource.isExistFile(context, filePath)) {
                File(context.filesDir, filePath).delete()
            } else {
                false
            }
        }
    }

    @Synchronized
    fun saveLogFile(isCrypt: Boolean): Boolean {
        var ret = false
        val key = generateLogFileName()
        val context = HiveCoreInitializer.initContext
        val filePath = logPath + key

        try {
            val logArray = JSONArray(logDeque)
            var i = 0
            val len = logArray.length()
            // Each element is fetched as a JSONObject, so an entry that is not an object throws
            // and the save is abandoned with the deque intact.
            while (i < len) {
                logArray.getJSONObject(i)
                i++
            }
            val readString = logArray.toString()

            val encryptedStr = if (isCrypt) {
                Crypto.encryptAES(
                    com.galvivo.core.Crypto.HashType.MD5,
                    Crypto.createHash(com.galvivo.core.Crypto.HashType.MD5, key.toByteArray()),
                    readString
                )
            } else {
                readString
            }

            val f = File(context.filesDir, filePath)
            Resource.writeFile(f, encryptedStr)
            ret = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The deque is cleared only after the write succeeded; on any exception the entries stay
        // in memory.
        if (ret) {
            logDeque.clear()
        }
        return ret
    }

    @Synchronized
    fun loadLogFile(isCrypt: Boolean) {
        Log.w("ANALYTICSLOG", " loadLogFile Called ")

        // Files are taken in sorted-name order, and each is deleted only after all its entries
        // were appended. A file that fails to decrypt or parse is logged and left on disk.
        val logFileList = getSavedLogFileList(LOG_MAX_COUNT)
        for (key in logFileList) {
            val filePath = logPath + key
            val context = HiveCoreInitializer.initContext
            if (!Resource.isExistFile(context, filePath)) break

            try {
                val f = File(context.filesDir, filePath)
                val buf = Resource.readFile(f) ?: continue
                var readString = String(buf)

                if (isCrypt) {
                    readString = Crypto.decryptAES(
                        com.galvivo.core.Crypto.HashType.MD5,
                        Crypto.createHash(com.galvivo.core.Crypto.HashType.MD5, key.toByteArray()),
                        readString
                    )
                }

                val logArray = JSONArray(readString)
                for (i in 0 until logArray.length()) {
                    val logObject: JSONObject = logArray.getJSONObject(i)
                    logDeque.add(logObject)
                }
                deleteLogFile(filePath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns bare file names, not paths, sorted as strings and cut to the first maxCount. The
     * result is empty when the directory is missing or cannot be listed.
     */
    fun getSavedLogFileList(maxCount: Int): Array<String> {
        val context = HiveCoreInitializer.initContext
        val dir = File(context.filesDir, logPath)

        if (!dir.exists()) {
            return emptyArray()
        }

        var fileList = dir.list()
        if (fileList == null) return emptyArray()
        Arrays.sort(fileList)
        if (fileList.size > maxCount) {
            fileList = fileList.copyOf(maxCount)
        }
        return fileList
    }

    @Synchronized
    fun generateLogFileName(): String {
        // Appends a counter that cycles through 0 to 99 to the current time in millis, so names
        // made in the same millisecond differ. For example, millis 1234 with counter 7 gives
        // "12347".
        val now = Time()
        now.setToNow()
        val millis = now.toMillis(false)
        tickCounter++
        if (tickCounter > 99) {
            tickCounter = 0
        }
        return millis.toString() + tickCounter.toString()
    }

    fun popLogs(): JSONObject? {
        synchronized(this) {
            try {
                // pop removes from the front and throws on an empty deque, which is turned into
                // null.
                return logDeque.pop()
            } catch (e: Exception) {
                return null
            }
        }
    }

    fun pushFrontLogs(jsonLogData: JSONObject): Boolean {
        synchronized(this) {
            logDeque.addFirst(jsonLogData)
        }
        return true
    }

    fun pushBackLogs(jsonLogData: JSONObject): Boolean {
        synchronized(this) {
            logDeque.addLast(jsonLogData)
        }
        return true
    }

    /**
     * Holds a batch taken from the persister. commit removes it from the persister's transactions
     * map, and rollback returns its entries to the front of the deque.
     */
    inner class HiveLogTransaction(
        private val mLogPersister: AnalyticsLogPersisterV2,
        internal var key: String
    ) {
        var logs: Deque<JSONObject> = LinkedList<JSONObject>()

        fun setLogDeque(argDeque: Deque<JSONObject>) {
            logs = argDeque
        }

        /* Transaction 성공 . */
        fun commit() {
            mLogPersister.removeTransaction(key)
        }

        /* Transaction 실패. */
        fun rollback() {
            // Each entry is pushed to the front from the last one back, so the batch comes out
            // again in its own order before entries queued later.
            val iterator: Iterator<JSONObject> = logs.descendingIterator()
            while (iterator.hasNext()) {
                val obj: JSONObject = iterator.next()
                mLogPersister.pushFrontLogs(obj)
            }
        }
    }
}
