/*
 * Callback through which a management menu sends the chosen page id to ManageActivity.
 */
package com.welrolia.yescloudbill.views.activities

interface MenuItemClickListener {

    fun onManageItemSelected(pageId: Int)

}
