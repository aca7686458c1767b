/*
 * Response model carrying a UserProfile object in its data field.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.UserProfile

data class UserProfileResponseModel(
    var data: UserProfile
) : BaseResponseModel(null, null)
