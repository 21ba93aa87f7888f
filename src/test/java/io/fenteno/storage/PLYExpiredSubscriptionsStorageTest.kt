/*
 * Tests the expired-subscriptions storage under Robolectric: saving, stamping, locking, loading,
 * closing and behaviour before start. Since saves and loads run as coroutines, shared helpers wait
 * for background work, build two sample records and locate the cache file.
 */
package io.fenteno.storage

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEnvironment
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYSubscription
import io.fenteno.models.PLYSubscriptionData
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Blocks until the job has no children, joining a snapshot each round so children started
 * meanwhile are caught on the next pass.
 */
internal fun awaitChildren(job: Job) = runBlocking {
    while (job.children.any()) job.children.toList().forEach { it.join() }
}

internal val production = PLYSubscriptionData(PLYSubscription(PLYEnvironment.PRODUCTION))
internal val sandbox = PLYSubscriptionData(PLYSubscription(PLYEnvironment.SANDBOX))
/**
 * A getter, so each use builds the path from the current context and throws if start has not set
 * it.
 */
internal val file get() = File(PLYManager.safeContext!!.cacheDir, "fenteno/user_expired_subscriptions.json")

@RunWith(RobolectricTestRunner::class)
class PLYExpiredSubscriptionsStorageTest {

    // A getter: the object is first touched after the start.
    private val storage get() = PLYExpiredSubscriptionsStorage

    // Sets the list and waits for the resulting save, so assertions see the written file.
    private fun set(list: List<PLYSubscriptionData>) {
        storage.set(list)
        awaitChildren(storage.job)
    }

    @Before
    fun start() {
        // Start runs only once per PLYManager; the test then waits for the load it launched.
        if (!PLYManager.isInitialized) PLYManager.start(RuntimeEnvironment.getApplication())
        awaitChildren(fentenoScope.coroutineContext.job)
    }

    @Test
    fun setKeepsSavesAndStampsTheList() {
        set(listOf(production))
        assertNotNull(PLYManager.storage.lastCallSubscription)
        val snapshot = storage.expiredSubscriptions()
        set(listOf(production, sandbox))
        // The earlier snapshot must stay unchanged after the later set.
        assertEquals(listOf(production), snapshot)
        assertEquals(listOf(production, sandbox), storage.expiredSubscriptions())
        assertEquals(listOf(production, sandbox), PLYSessionManager.expiredSubscriptions)
        assertEquals("""[{"data":{"environment":"PRODUCTION"}},{"data":{"environment":"SANDBOX"}}]""", file.readText())
        // The stamp is expected cleared after this two-item save and set again after the empty one
        // below.
        assertNull(PLYManager.storage.lastCallSubscription)
        set(emptyList())
        assertNotNull(PLYManager.storage.lastCallSubscription)
        // While a save holds the lock, other saves and set() wait.
        val other: Thread
        synchronized(storage) {
            storage.set(listOf(sandbox))
            other = thread { storage.set(listOf(production)) }
            // The pause gives the other thread and the pending save time to run if they were not
            // blocked.
            Thread.sleep(300)
            // Still the empty save's output, as the sandbox save cannot write while the lock is
            // held.
            assertEquals("[]", file.readText())
            assertEquals(listOf(sandbox), storage.expiredSubscriptions())
        }
        other.join()
    }

    @Test
    fun loadReadsTheFileAndKeepsTheListOnBadContent() = runBlocking {
        set(listOf(sandbox))
        file.writeText("""[{"data":{"environment":"PRODUCTION"}}]""")
        storage.load()
        // load replaces the in-memory list with the file's contents.
        assertEquals(listOf(production), storage.expiredSubscriptions())
        val decodeErrorLogged = { ShadowLog.getLogs().any { it.msg.startsWith("Error retrieving") } }
        file.writeText(" ")
        storage.load()
        // A blank file is not treated as a decode error.
        assertFalse(decodeErrorLogged())
        file.writeText("{broken")
        storage.load()
        assertTrue(decodeErrorLogged())
        file.delete()
        storage.load()
        // With the file gone, load leaves the last loaded list in place.
        assertEquals(listOf(production), storage.expiredSubscriptions())
    }
}

@RunWith(RobolectricTestRunner::class)
class PLYExpiredSubscriptionsStorageLifecycleTest {

    @Test
    fun startCreatesAnEmptyFileAndCloseStopsSaving() {
        PLYManager.start(RuntimeEnvironment.getApplication())
        awaitChildren(fentenoScope.coroutineContext.job)
        // start leaves an empty file rather than none.
        assertEquals("", file.readText())
        PLYExpiredSubscriptionsStorage.close()
        PLYExpiredSubscriptionsStorage.set(listOf(sandbox))
        awaitChildren(PLYExpiredSubscriptionsStorage.job)
        // After close, set leaves the file unchanged.
        assertEquals("", file.readText())
    }
}

@RunWith(RobolectricTestRunner::class)
class PLYExpiredSubscriptionsStorageBeforeStartTest {

    @Test
    fun nothingIsCreatedBeforeStart() {
        PLYExpiredSubscriptionsStorage.expiredSubscriptions()
        // Any work launched by the call finishes before the folder check.
        awaitChildren(fentenoScope.coroutineContext.job)
        // With no context the folder would be ./fenteno.
        assertFalse(File("fenteno").exists())
    }
}
