/*
 * Holds the tax mode (no tax, tax added on top of prices, or tax included in prices) and the tax
 * region, both persisted through SharedPrefManager, and derives per-item rates, cess and tax from
 * them. The mode is read once into a cached field when the object is first used and kept in step
 * by setTaxPreference. Cess is charged on the discounted line amount from CartManager, and tax on
 * that amount plus the cess.
 */
package com.welrolia.yescloudbill.managers

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.welrolia.yescloudbill.amountExtendedRound
import com.welrolia.yescloudbill.models.CartItem
import com.welrolia.yescloudbill.models.Item

object TaxManager:BaseManager() {
    const val TAX_PREF_NO_TAX = 0
    const val TAX_PREF_EXCLUDED = 1
    const val TAX_PREF_INCLUDING = 2

    private const val TAX_PREFERENCE = "TAX_PREFERENCE"

    class TaxPrefData(
        @Expose
        @SerializedName("gst_preference")
        val gstPreference: Int
    ) {
        constructor() : this(0)
    }

    /**
     * Gives -1 when nothing is stored or SharedPrefManager is not yet initialised; -1 counts as
     * tax enabled and shows as Unknown.
     */
    private var mTaxPreferences = SharedPrefManager.getInt(TAX_PREFERENCE, -1)

    var taxPreference: Int get() = mTaxPreferences
        /**
         * The JvmName keeps this setter's JVM name from clashing with the setTaxPreference
         * function; the same holds for the getters renamed below.
         */
        @JvmName("taxPreferenceSetter") set(value) = setTaxPreference(value)
    val trnLabel get() = if(getTaxRegion() == "India") "GSTIN" else "VAT Number"

    fun setTaxPreference(taxPreference: Int) {
        SharedPrefManager.store(TAX_PREFERENCE, taxPreference)
        mTaxPreferences = taxPreference
    }

    fun isTaxEnabled() = taxPreference != TAX_PREF_NO_TAX
    @get:JvmName("isTaxEnabledValue")
    val isTaxEnabled get() = isTaxEnabled()
    fun getTaxPreferenceString(): String {
        return when (taxPreference) {
            TAX_PREF_NO_TAX -> "No TAX"
            TAX_PREF_EXCLUDED -> "Exclude tax"
            TAX_PREF_INCLUDING -> "Include tax"
            else -> "Unknown"
        }
    }

    fun getItemUnitRate(item: Item) = getItemUnitRate(item.price, item.tax, item.cess)

    fun getItemUnitRate(price: Float, taxPercent: Float, cessPercent: Float): Float {
        return getItemUnitRate(taxPreference, price, taxPercent, cessPercent)
    }

    fun getItemUnitRateWithTax(item: Item): Float {
        var rate = item.price
        if(taxPreference == TAX_PREF_EXCLUDED) {
            // Cess first, then tax on top: price 100 with cess 10 gives 110, and tax 18 then gives
            // 129.8.
            rate = (rate * (100 + item.cess) / 100) * (100 + item.tax) / 100
        }
        return rate
    }

    fun getItemTax(cartItem: CartItem): Float {
        val amount = CartManager.getItemAmountWithDiscount(cartItem) + getItemCess(cartItem)
        return when(taxPreference) {
            // Both modes apply the percentage to the same amount: a discounted amount of 200 with
            // cess 5% adds 10, and 18% of 210 gives 37.8 before rounding.
            TAX_PREF_EXCLUDED, TAX_PREF_INCLUDING -> amount * cartItem.tax / 100
            TAX_PREF_NO_TAX -> 0f
            else -> 0f
        }.amountExtendedRound()
    }

    fun saveTaxRegion(taxRegion: String) {
        SharedPrefManager.storeString("tax_region", taxRegion)
    }

    fun getTaxRegion() = SharedPrefManager.getString("tax_region", "India")
    @get:JvmName("taxRegionGetter")
    val taxRegion get() = getTaxRegion()

    fun getItemCess(cartItem: CartItem) = (CartManager.getItemAmountWithDiscount(cartItem) * cartItem.cess / 100f).amountExtendedRound()

    // With tax-inclusive prices, strips the included tax and cess to get the base rate.
    fun getItemUnitRate(taxPreference: Int, price: Float, taxPercent: Float, cessPercent: Float): Float {
        var rate = price
        // For example price 118, tax 18, cess 0 gives 118 * 100 / 118 = 100.
        if(taxPreference == TAX_PREF_INCLUDING) rate = price * 100 / (100 + taxPercent) * 100 / (100 + cessPercent)
        return rate
    }
}
