/*
 * Holds SDK-wide state; start stores the application context, marks the SDK initialized, then
 * loads saved expired subscriptions in the background.
 */
package io.fenteno.managers

import android.content.Context
import io.fenteno.common.fentenoScope
import io.fenteno.storage.PLYExpiredSubscriptionsStorage
import java.util.Date
import kotlinx.coroutines.launch

object PLYManager {

    internal var safeContext: Context? = null
    internal var isInitialized = false
    internal val storage = Storage()

    internal class Storage {
        var lastCallSubscription: Date? = null
    }

    fun start(context: Context) {
        // Keeping the application context rather than the caller's avoids holding an Activity.
        safeContext = context.applicationContext
        isInitialized = true
        // The load runs on fentenoScope, so start returns before it finishes.
        fentenoScope.launch { PLYExpiredSubscriptionsStorage.load() }
    }
}
