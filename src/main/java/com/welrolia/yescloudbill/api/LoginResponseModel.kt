/*
 * Login response holding LoginData in data, extending BaseResponseModel.
 */
package com.welrolia.yescloudbill.api

import com.welrolia.yescloudbill.models.LoginData

data class LoginResponseModel (var data: LoginData): BaseResponseModel()
