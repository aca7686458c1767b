/*
 * Response holding one Expense in a read-only, non-null data field.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Expense

class ExpenseResponseModel(val data: Expense) : BaseResponseModel()
