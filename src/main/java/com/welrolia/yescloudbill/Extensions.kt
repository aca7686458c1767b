/*
 * Extension helpers for formatting and rounding amounts and weights, padding strings to fixed
 * widths, Base64 conversion and turning identifiers into readable text. The currency helpers read
 * ConfigManager.isThreeDecimalsForCurrency on every call, so switching that flag changes later
 * formatting and rounding at once.
 */
package com.welrolia.yescloudbill

import android.util.Base64

import com.welrolia.yescloudbill.managers.ConfigManager

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Formats to three decimals in the default locale and drops only an all-zero fraction, whether the
 * separator is a dot or a comma: 3f gives "3", and 2.5f stays "2.500".
 */
fun Float.weightFormat(): String {
    val formattedString = "%.3f".format(this)
    return formattedString.replace(
        Regex("[.,]000$"),
        ""
    );
}

fun Float.amountFormat(): String = "%.${if (ConfigManager.isThreeDecimalsForCurrency) 3 else 2}f".format(this)

fun Float.amountExtendedRound(): Float {
    val multiplier = if (ConfigManager.isThreeDecimalsForCurrency) 10000f else 1000f
    return (this * multiplier).roundToInt() / (multiplier)
}

/**
 * NaN is returned untouched because roundToInt throws on NaN. With two decimals, 1.23456f becomes
 * 123 / 100 = 1.23, and values past Int.MAX_VALUE / 100 clamp.
 */
fun Float.amountRound(): Float {
    if (this.isNaN())
        return this
    val multiplier = if (ConfigManager.isThreeDecimalsForCurrency) 1000f else 100f
    return (this * multiplier).roundToInt() / (multiplier)
}

fun Float.readableFormat(): String {
    return toString().replace("\\.?0*$", "")
        .removeSuffix(".0");
}

fun Int.toStringOrEmpty(empty: Int): String {
    return if (this == empty) "" else this.toString()
}

fun String.toIntOrZero(): Int {
    return if (this.isEmpty())
        0
    else
        Integer.parseInt(this)
}

fun String.makeLengthByPrepend(length: Int): String {
    return makeLengthByPrepend(length, ' ')
}

/**
 * Cuts longer strings to their first length chars and left-pads shorter ones, so "42" padded to 5
 * with '0' gives "00042".
 */
fun String.makeLengthByPrepend(length: Int, prepend: Char): String {
    if (this.length > length) {
        return this.substring(0, length)
    }
    return prepend.charsWithLength(length - this.length) + this
}


fun String.makeLengthByAppend(length: Int, append: Char): String {
    if (this.length > length) {
        return this.substring(0, length)
    }
    return this.plus(append.charsWithLength(length - this.length))
}

fun String.toBase64(): ByteArray {
    return Base64.encode(this.toByteArray(), Base64.DEFAULT)
}

fun String.decodeBase64(): ByteArray {
    return Base64.decode(this, Base64.DEFAULT)
}

fun Char.charsWithLength(length: Int): String {
    var string = ""
    for (i in 0 until length) {
        string += this
    }
    return string
}

fun String.toReadable(): String {
    val regex = "[\\s-_]+".toRegex()
    val lower = this.split(regex).joinToString(" ") { it.lowercase(Locale.ROOT) }
    return lower.replaceFirstChar { it.uppercaseChar() };
}
