/*
 * Serializable subscription records, with the environment nested under a data field.
 */
package io.fenteno.models

import io.fenteno.ext.PLYEnvironment
import kotlinx.serialization.Serializable

@Serializable
internal data class PLYSubscription(val environment: PLYEnvironment)

@Serializable
internal data class PLYSubscriptionData(val data: PLYSubscription)
