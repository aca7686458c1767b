/*
 * Serves as the base for screens that need a signed-in user and share result handling. onResume
 * closes the screen when the user is not logged in. onActivityResult sends barcode scans, request
 * code 100 replies and shop-logo picks to their handlers, and a granted foreground-service
 * permission starts ServerService.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.integration.android.IntentIntegrator
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.ScannerManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.utils.kot.ServerService

open class BaseActivity : AppCompatActivity() {
    /**
     * Subclasses override this with false to skip the login check in onResume.
     */
    open val loginRequired = true
    /**
     * The check runs on every resume, not just on creation, so a logout elsewhere closes each
     * screen when it returns to view.
     */
    override fun onResume() {
        super.onResume()
        if (loginRequired && !UserManager.isLoggedIn()) {
            // User is not logged in. The main screen opens the login screen; every screen closes.
            if (this is MainActivity) {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (IntentIntegrator.REQUEST_CODE == requestCode) {
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            // A cancelled or empty scan has null contents and is dropped without further handling.
            if (result?.contents == null) {
                return
            }
            ScannerManager.handleCode(this, result.contents)
        } else if (requestCode == 100 && data != null) {
            // Joins two string extras; a missing extra becomes an empty string through orEmpty, so
            // nothing is printed as null.
            AlertHelper.toast(
                this,
                data.getStringExtra("nativeSdkForMerchantMessage").orEmpty() + data.getStringExtra("response").orEmpty()
            )
        } else if (requestCode == Const.REQUEST_CODE.SELECT_SHOP_LOGO && data != null) {
            val selectedImageUri: Uri? = data.data
            ShopManager.copyShopLogoFromContentProvider(this, selectedImageUri)
        } else {
            // Request codes not claimed above go to the framework's default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Const.REQUEST_CODE.FOREGROUND_SERVICE_PERMISSION) {
            // Only the first result is checked. A cancelled request arrives with an empty array
            // and leaves the service stopped.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ServerService.startService(this)
            }
        }
    }
}
