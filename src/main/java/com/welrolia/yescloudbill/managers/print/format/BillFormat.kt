package com.welrolia.yescloudbill.managers.print.format

/**
 * The bill's header and footer lines. The same shape is stored under "bill_format" in
 * SharedPrefManager, answered by the backend's bill-format calls and carried as the "billFormat"
 * claim of an offline licence, so the JSON names are the property names. Every argument has a
 * default, which gives Gson a no-argument constructor.
 *
 * As key/text pairs (PrintFormatManager's update request and the scale's TMT message): 0 shopName,
 * 4-7 address1-4, 8 telNo, 9 tin, 10-11 footer1-2, 20 shopNameForTaxQR, 21 trnForTaxQR.
 */
data class BillFormat(
    val modelId: Int? = null,
    val shopName: String? = null,
    val address1: String? = null,
    val address2: String? = null,
    val address3: String? = null,
    val address4: String? = null,
    val telNo: String? = null,
    val tin: String? = null,
    val footer1: String? = null,
    val footer2: String? = null,
    val shopNameForTaxQR: String? = null,
    val trnForTaxQR: String? = null
)
