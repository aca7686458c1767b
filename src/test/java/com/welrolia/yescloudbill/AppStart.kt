/*
 * Drives the app from its launcher to the screen it settles on, then dumps that screen: start runs
 * the activity chain and the rendering, and printTexts walks the view tree for visible text.
 */
package com.welrolia.yescloudbill

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.welrolia.yescloudbill.views.activities.StartActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`): starts the backend replacement on
 * 127.0.0.1, then the app (WelroliaPos and the launcher StartActivity) under Robolectric, follows
 * the screens it opens, prints the texts of the one that shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = BackendServer.start()
        // Set before any activity is built, so the app's first request already sees the server's
        // url.
        System.setProperty("welrolia.api.url", server.url)
        var activity: Activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Each pass idles the main looper so pending work runs, then checks whether the current
        // activity started another; if so, that one is built from the same intent and becomes
        // current, and the loop ends at the first activity that starts nothing.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(root)
        // The decor view is measured and laid out at exactly 1080x1920 so that the drawing matches
        // the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Each run overwrites the file; PNG is lossless, so the quality value 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // A TextView counts if it has text or, failing that, a hint; for example, an empty field
        // with the hint Password prints as [Password].
        if (view is TextView && (view.text.isNotBlank() || view.hint?.isNotBlank() == true))
            println("  ${view.text.ifBlank { "[${view.hint}]" }}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
