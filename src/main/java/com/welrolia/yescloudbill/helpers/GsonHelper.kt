package com.welrolia.yescloudbill.helpers

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonHelper {

    /**
     * Dates are written as ISO 8601 with the zone offset, e.g. "2024-05-01T10:15:30.000+05:30".
     * Reading also accepts other ISO 8601 forms that carry a zone or are a bare date, such as
     * "2024-05-01T04:45:30Z" or "2024-05-01".
     */
    private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"

    fun createGson(): Gson {
        return GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .create()
    }
}
