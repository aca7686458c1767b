package com.welrolia.yescloudbill

/*
 * Plain-call forms of the Extensions.kt helpers, for callers that write f(x) instead of x.f().
 * Each one delegates to the extension. They live in their own file because a plain f(x) compiles
 * to the same JVM signature as the extension x.f() in the same file. String.makeLengthByAppend with
 * a length only is here too; Extensions.kt has that form for makeLengthByPrepend alone.
 */

fun amountFormat(value: Float): String = value.amountFormat()

fun weightFormat(value: Float): String = value.weightFormat()

fun amountRound(value: Float): Float = value.amountRound()

fun amountExtendedRound(value: Float): Float = value.amountExtendedRound()

fun readableFormat(value: Float): String = value.readableFormat()

fun makeLengthByPrepend(text: String, length: Int): String = text.makeLengthByPrepend(length)

fun makeLengthByPrepend(text: String, length: Int, prepend: Char): String = text.makeLengthByPrepend(length, prepend)

fun makeLengthByAppend(text: String, length: Int, append: Char): String = text.makeLengthByAppend(length, append)

/**
 * Pads with spaces, the counterpart of String.makeLengthByPrepend(length).
 */
fun String.makeLengthByAppend(length: Int): String = makeLengthByAppend(length, ' ')

fun charsWithLength(char: Char, length: Int): String = char.charsWithLength(length)

fun decodeBase64(text: String): ByteArray = text.decodeBase64()
