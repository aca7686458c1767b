/*
 * Supplies one page per category to a ViewPager2. Each page is a CategoryFragment built from that
 * category's id, and its title is the category's name.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.welrolia.yescloudbill.models.Category

class CategoriesPagerAdapter(fragment: Fragment,val context:Context,var categories: List<Category>) : FragmentStateAdapter(fragment) {

    override fun createFragment(position: Int): Fragment {
        return CategoryFragment.newInstance(categories[position].id)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    fun getPageTitle(position: Int): CharSequence {
        return categories[position].name
    }
}
