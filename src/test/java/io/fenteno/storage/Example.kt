/*
 * Runs a save and load round trip against the storage and prints each stage instead of asserting.
 */
package io.fenteno.storage

import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYManager
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() = runBlocking {
        PLYManager.start(RuntimeEnvironment.getApplication())
        // Waits for the load that start launches, so it finishes before the set below.
        awaitChildren(fentenoScope.coroutineContext.job)
        PLYExpiredSubscriptionsStorage.set(listOf(production, sandbox))
        // Waiting on the storage job's children lets the save finish before the file is read.
        awaitChildren(PLYExpiredSubscriptionsStorage.job)
        println("Saved: " + file.readText())
        println("lastCallSubscription: " + PLYManager.storage.lastCallSubscription)
        // Reloads from the file just written, so the printed list should match the saved one.
        PLYExpiredSubscriptionsStorage.load()
        println("Loaded: " + PLYExpiredSubscriptionsStorage.expiredSubscriptions())
    }
}
