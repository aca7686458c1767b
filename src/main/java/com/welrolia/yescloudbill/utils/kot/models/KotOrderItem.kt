package com.welrolia.yescloudbill.utils.kot.models

/**
 * A line of a KotOrder. KotOrder only holds the list; no field of a line is read.
 */
class KotOrderItem
