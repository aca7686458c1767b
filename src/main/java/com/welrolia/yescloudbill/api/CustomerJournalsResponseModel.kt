/*
 * Response pairing a list of CustomerJournal entries with a separate count.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.CustomerJournal

data class CustomerJournalsResponseModel(
    var data: List<CustomerJournal>,
    var count: Int
) : BaseResponseModel() {
}
