/*
 * Keeps the in-memory list of expired subscriptions, which only updateExpiredSubscriptionsStorage
 * can replace.
 */
package io.fenteno.managers

import io.fenteno.models.PLYSubscriptionData

internal object PLYSessionManager {

    var expiredSubscriptions = listOf<PLYSubscriptionData>()
        private set

    fun updateExpiredSubscriptionsStorage(list: List<PLYSubscriptionData>) {
        expiredSubscriptions = list
    }
}
