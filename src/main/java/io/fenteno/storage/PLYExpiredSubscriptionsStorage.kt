/*
 * Keeps the user's expired subscriptions in memory and mirrors them to a JSON file under the app
 * cache directory. The init block creates the folder and an empty file in the background. load
 * decodes the file into the list. set replaces the list, passes it to the session manager,
 * schedules a save and updates the last subscription call time. save rewrites the whole file, and
 * a newer save cancels any pending one. Writes and set share this object's monitor, so a save
 * never encodes the list while set is replacing it.
 */
package io.fenteno.storage

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.currentDate
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.encodeToStream

internal object PLYExpiredSubscriptionsStorage: PLYCoroutineScope {

    private const val FILE_NAME = "user_expired_subscriptions.json"
    /**
     * Only load's finally sets this, so it turns true after a read attempt, even a failed one.
     */
    private var fileRead = false
    private var expiredSubscriptions = mutableListOf<PLYSubscriptionData>()
    private var saveJob: Job? = null

    override val job: CompletableJob = SupervisorJob()

    /**
     * With no context the parent is null, and java.io.File then resolves "fenteno" against the
     * working directory.
     */
    private val folder: java.io.File by lazy {
        java.io.File(PLYManager.safeContext?.cacheDir, "fenteno")
    }

    init {
        fentenoScope.launch(Dispatchers.IO) {
            // Nothing is created when the manager is not initialized, and load then finds no file
            // and returns.
            if (!PLYManager.isInitialized) return@launch
            try {
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                if (!hasFile()) {
                    java.io.File(folder, FILE_NAME).createNewFile()
                }
            }
            catch (e: Throwable) {
                PLYLogger.log(e.message ?: "Creating $FILE_NAME in $folder failed", exception = e, logLevel = LogLevel.INFO)
            }
        }
    }

    private fun hasFile(): Boolean {
        // folder.list() gives null when the folder is missing or unreadable, so the comparison
        // with true yields false.
        return folder.list()?.asList()?.contains(FILE_NAME) == true
    }

    private suspend fun readFromFile(stream: FileInputStream?) {
        if (stream == null) return
        val list = try {
            val content = stream.readBytes().toString(Charsets.UTF_8)
            // Blank content returns early and keeps whatever list is already held.
            if (content.isBlank()) return
            PLYJsonProvider.json.decodeFromString(ListSerializer(PLYSubscriptionData.serializer()), content)
        }
        catch (t: Throwable) {
            PLYLogger.e("Error retrieving user expired subscriptions from cache", t)
            null
        }
        // Only a successful decode replaces the list, so a corrupt file leaves the previous
        // contents intact.
        list?.let {
            expiredSubscriptions = mutableListOf()
            expiredSubscriptions.addAll(it)
        }
    }

    private fun saveInFile(stream: FileOutputStream) {
        synchronized(this) {
            try {
                PLYJsonProvider.json.encodeToStream(expiredSubscriptions, stream)
            } catch (e: Throwable) {
                PLYLogger.internalLog(e.message ?: "Saving user expired subscriptions failed", exception = e, logLevel = LogLevel.ERROR)
            }
        }
    }

    internal fun close() {
        job.cancel()
    }

    internal fun expiredSubscriptions() = expiredSubscriptions.toList()

    internal suspend fun load() {
        withContext(Dispatchers.IO) {
            // This return comes before the try, so fileRead stays false when the file is absent.
            if (hasFile().not()) return@withContext
            try {
                FileInputStream(java.io.File(folder, FILE_NAME)).use {
                    readFromFile(it)
                }
            }
            catch (e: Throwable) {
                PLYLogger.internalLog(e.message ?: "Read user expired subscriptions failed", exception = e, logLevel = LogLevel.INFO)
            }
            finally {
                fileRead = true
            }
        }
    }

    internal fun save() {
        // If set is called twice in quick succession, the first save is cancelled and only the
        // second snapshot is written. A job already blocked in the write is not interrupted.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            // This catches a job that was cancelled before it began running.
            if (isActive.not()) return@launch
            try {
                // Opening truncates the file: done under the lock.
                synchronized(PLYExpiredSubscriptionsStorage) {
                    FileOutputStream(java.io.File(folder, FILE_NAME)).use {
                        saveInFile(it)
                    }
                }
            }
            catch (e: Throwable) {
                PLYLogger.internalLog(e.message ?: "Creating $FILE_NAME in $folder failed", exception = e, logLevel = LogLevel.ERROR)
            }
        }
    }

    @Synchronized
    fun set(new: List<PLYSubscriptionData>) {
        this.expiredSubscriptions.clear()
        this.expiredSubscriptions = mutableListOf()
        this.expiredSubscriptions.addAll(new)
        PLYSessionManager.updateExpiredSubscriptionsStorage(new)
        save()
        // An empty list, or one with no SANDBOX entries, stamps the current date. A list such as
        // [SANDBOX, PRODUCTION] clears the timestamp to null.
        if (new.isEmpty()) {
            PLYManager.storage.lastCallSubscription = currentDate
        } else if (new.any { it.data.environment == PLYEnvironment.SANDBOX }) {
            PLYManager.storage.lastCallSubscription = null
        } else {
            PLYManager.storage.lastCallSubscription = currentDate
        }
    }

}
