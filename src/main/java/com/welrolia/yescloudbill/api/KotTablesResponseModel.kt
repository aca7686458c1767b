/*
 * Response carrying a list of Table objects from the kot models package.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.utils.kot.models.Table

data class KotTablesResponseModel(
    var data: List<Table>
) : BaseResponseModel() {}
