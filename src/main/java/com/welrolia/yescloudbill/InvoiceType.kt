/*
 * Two invoice kinds: English-only or multi-language.
 */
package com.welrolia.yescloudbill

enum class InvoiceType {
    ENGLISH, MULTI_LANGUAGE
}
