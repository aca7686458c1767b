/*
 * Sets up the terminal-picking screen: onCreate inflates the layout, makes its toolbar the action
 * bar, then puts a new TerminalListFragment into the contentPanel container.
 */
package com.welrolia.yescloudbill.views.activities

import android.os.Bundle
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.views.fragments.TerminalListFragment

/**
 * Hosts TerminalListFragment, where the user picks the sales terminal to attach.
 */
class TerminalListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminal_list)
        setSupportActionBar(findViewById(R.id.toolbar))

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.contentPanel, TerminalListFragment())
        // commit() only schedules the transaction; the fragment is attached once the main thread
        // runs it.
        fragmentTransaction.commit()
    }
}
