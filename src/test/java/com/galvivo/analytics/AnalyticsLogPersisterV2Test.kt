/*
 * Checks AnalyticsLogPersisterV2 against real files in the analyticslog folder under the app's
 * files dir. The tests cover encrypted and plain saves, loading back, transactions with rollback
 * and commit, a file that fails to decrypt, and the sorted, capped list of saved files.
 */
package com.galvivo.analytics

import com.galvivo.core.HiveCoreInitializer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AnalyticsLogPersisterV2Test {
    private lateinit var persister: AnalyticsLogPersisterV2
    private lateinit var dir: File

    @Before
    fun setUp() {
        HiveCoreInitializer.initialize(RuntimeEnvironment.getApplication())
        // The persister is given the folder with a trailing slash, while dir points at the same
        // folder without it.
        persister = AnalyticsLogPersisterV2("analyticslog/")
        dir = File(HiveCoreInitializer.initContext.filesDir, "analyticslog")
        (1..3).forEach { persister.pushBackLogs(JSONObject().put("n", it)) }
        // Pushing 0 to the front after 1 to 3 at the back gives the order 0, 1, 2, 3 that the
        // tests expect.
        persister.pushFrontLogs(JSONObject().put("n", 0))
    }

    private fun numbers(logs: Iterable<JSONObject>) = logs.map { it.getInt("n") }

    @Test
    fun savesEncryptedAndLoadsBack() {
        // A save writes one file and empties the queue.
        assertTrue(persister.saveLogFile(true))
        val saved = dir.listFiles()!!.single()
        // An encrypted save isn't a JSON array, so its text doesn't start with a bracket.
        assertFalse(saved.readText().startsWith("["))
        assertEquals(0, persister.getLogCount())

        persister.loadLogFile(true)
        assertEquals(listOf(0, 1, 2, 3), numbers(persister.logDeque))
        // Loading restores the logs in order and deletes the file it read.
        assertFalse(saved.exists())
    }

    @Test
    fun plainSaveWritesJson() {
        assertTrue(persister.saveLogFile(false))
        assertEquals("[{\"n\":0},{\"n\":1},{\"n\":2},{\"n\":3}]", dir.listFiles()!!.single().readText())
    }

    @Test
    fun rollbackRestoresOrderAndCommitEndsTransaction() {
        // A transaction of 2 takes the first two logs; rollback puts them back in front, in the
        // same order.
        val rolledBack = persister.getLogTransaction(2)
        assertEquals(listOf(0, 1), numbers(rolledBack.logs))
        rolledBack.rollback()
        assertEquals(listOf(0, 1, 2, 3), numbers(persister.logDeque))

        // A count above the queue size takes all four logs.
        val committed = persister.getLogTransaction(10)
        assertEquals(4, committed.logs.size)
        committed.commit()
        // Commit removes only its own transaction; the rolled-back one stays in transactions.
        assertEquals(setOf(rolledBack.key), persister.transactions.keys)
        assertEquals(0, persister.getLogCount())
    }

    @Test
    fun fileThatFailsToDecryptStaysOnDisk() {
        val bad = File(dir, "1").apply { writeText("not encrypted") }
        // The queue is emptied first, so the count shows only what the load added.
        persister.logDeque.clear()
        persister.loadLogFile(true)
        assertTrue(bad.exists())
        assertEquals(0, persister.getLogCount())
    }

    @Test
    fun savedListIsSortedAndCapped() {
        listOf("30", "10", "20").forEach { File(dir, it).writeText("[]") }
        // Names come back in ascending order, cut to the given count of 2.
        assertArrayEquals(arrayOf("10", "20"), persister.getSavedLogFileList(2))
    }
}
