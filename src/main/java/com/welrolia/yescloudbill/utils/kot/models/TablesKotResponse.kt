/*
 * Success response whose data is a list of tables.
 */
package com.welrolia.yescloudbill.utils.kot.models

class TablesKotResponse(val data: List<Table>, message: String): SuccessKotResponse(message)
