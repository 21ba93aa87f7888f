/*
 * Supplies coroutine scopes on the Default dispatcher, under either an implementer's own job or
 * one shared job.
 */
package io.fenteno.common

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal interface PLYCoroutineScope: CoroutineScope {
    val job: CompletableJob

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Default
}

/**
 * A SupervisorJob keeps one failing child from cancelling its siblings or the scope.
 */
internal val fentenoScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
