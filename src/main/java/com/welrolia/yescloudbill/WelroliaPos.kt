/*
 * Application subclass that, at process start, enables crash reporting, installs a default
 * uncaught-exception handler, initialises shared preferences, starts an invoice printer connection
 * and configures Realm.
 */
package com.welrolia.yescloudbill

import androidx.multidex.MultiDexApplication

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.welrolia.yescloudbill.managers.SharedPrefManager
import com.welrolia.yescloudbill.managers.print.type.BasePrinterManager
import com.welrolia.yescloudbill.utils.RealmMigrations
import com.welrolia.yescloudbill.utils.UncaughtExceptionHandler

import io.realm.Realm
import io.realm.RealmConfiguration

class WelroliaPos : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler(this))

        SharedPrefManager.init(this)

        BasePrinterManager.connectToPrinter(this, "invoice")

        // Realm must be initialised before any database use. A changed model schema needs a higher
        // version here and a matching step in RealmMigrations.
        Realm.init(this)
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .schemaVersion(31)
                .migration(RealmMigrations()).build()
        )
    }
}
