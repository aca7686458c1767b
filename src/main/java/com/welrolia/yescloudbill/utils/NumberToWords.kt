package com.welrolia.yescloudbill.utils

import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.SharedPrefManager

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Writes an amount in English words with the shop's currency names, e.g. 1234.5 with "Rupees" and
 * "Paise" gives "Rupees One Thousand Two Hundred Thirty Four and Fifty Paise Only".
 */
object NumberToWords {

    private val UNITS = arrayOf(
        "Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
        "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen",
        "Nineteen"
    )
    private val TENS = arrayOf(
        "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"
    )
    private val SCALES =
        arrayOf("", "Thousand", "Million", "Billion", "Trillion", "Quadrillion", "Quintillion")

    /**
     * The fraction has as many digits as the currency setting (2, or 3 with three decimals) and is
     * written only when it is not zero. The currency name and fraction name come from the
     * "currency_name" and "currency_sub_name" settings and are left out when empty.
     */
    fun getAmountInWords(amount: Float): String {
        val fractionDigits = if (ConfigManager.isThreeDecimalsForCurrency) 1000L else 100L
        val scaled = abs((amount.toDouble() * fractionDigits).roundToLong())
        val whole = scaled / fractionDigits
        val fraction = scaled % fractionDigits

        val currencyName = SharedPrefManager.getString("currency_name", "")
        val currencySubName = SharedPrefManager.getString("currency_sub_name", "")

        val parts = arrayListOf<String>()
        if (amount < 0 && scaled != 0L) parts.add("Minus")
        parts.add(currencyName)
        parts.add(toWords(whole))
        if (fraction != 0L) {
            parts.add("and")
            parts.add(toWords(fraction))
            parts.add(currencySubName)
        }
        parts.add("Only")
        return parts.filter { it.isNotBlank() }.joinToString(" ") { it.trim() }
    }

    /**
     * The words split into lines of at most maxChars characters, for printing.
     */
    fun getAmountInWordsSegmented(amount: Float, maxChars: Int): List<String> {
        return StringUtils.getSegmentedString(getAmountInWords(amount), maxChars)
    }

    private fun toWords(number: Long): String {
        if (number == 0L) return UNITS[0]
        val words = arrayListOf<String>()
        var rest = number
        var scale = 0
        while (rest > 0) {
            val group = (rest % 1000).toInt()
            if (group != 0) {
                val groupWords = hundredsToWords(group) +
                        if (SCALES[scale].isEmpty()) "" else " ${SCALES[scale]}"
                words.add(0, groupWords)
            }
            rest /= 1000
            scale++
        }
        return words.joinToString(" ")
    }

    /**
     * 1 to 999, e.g. 342 gives "Three Hundred Forty Two".
     */
    private fun hundredsToWords(number: Int): String {
        val words = arrayListOf<String>()
        val hundreds = number / 100
        val rest = number % 100
        if (hundreds > 0) words.add("${UNITS[hundreds]} Hundred")
        if (rest in 1..19) {
            words.add(UNITS[rest])
        } else if (rest >= 20) {
            words.add(TENS[rest / 10])
            if (rest % 10 != 0) words.add(UNITS[rest % 10])
        }
        return words.joinToString(" ")
    }
}
