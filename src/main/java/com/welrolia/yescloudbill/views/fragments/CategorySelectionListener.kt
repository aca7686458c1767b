/*
 * Callback for a category choice; implementers must accept a null category.
 */
package com.welrolia.yescloudbill.views.fragments

import com.welrolia.yescloudbill.models.Category

interface CategorySelectionListener {
    fun onCategorySelected(category: Category?)
}
