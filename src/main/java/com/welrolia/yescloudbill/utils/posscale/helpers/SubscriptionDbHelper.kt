/*
 * Returns a Subscription built with its no-argument constructor for a given subscription id.
 */
package com.welrolia.yescloudbill.utils.posscale.helpers

import com.welrolia.yescloudbill.utils.posscale.models.Subscription

object SubscriptionDbHelper {
    fun getById(subscriptionId: Int): Subscription {
        return Subscription()
    }
}
