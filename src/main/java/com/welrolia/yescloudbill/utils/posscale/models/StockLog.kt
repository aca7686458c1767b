package com.welrolia.yescloudbill.utils.posscale.models

/**
 * A stock movement logged for a POS scale sale. PosScalesManager.createNewStockLog returns none
 * yet, so no field is read.
 */
class StockLog
