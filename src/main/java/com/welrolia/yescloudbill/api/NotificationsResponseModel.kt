/*
 * Notifications response holding a list in data, extending BaseResponseModel.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.Notification

data class NotificationsResponseModel(var data: List<Notification>) : BaseResponseModel()
