/*
 * Shop profile with empty or zero defaults; its val fields cannot be reassigned after
 * construction.
 */
package com.welrolia.yescloudbill.utils.posscale.models

class Shop {
    var id: Int = 0
    val firstName: String = ""
    val lastName: String = ""
    val shopName: String = ""
    val mobileNo: String = ""
    val currency: String = ""
    val dataSim: String = ""
    /**
     * Readable anywhere but settable only inside this class.
     */
    var kot: Boolean = false
        private set
    val billPrinterIp: String = ""
    val gstPreference: Int = 1
    var subscriptionId: Int = 0
        private set
}
