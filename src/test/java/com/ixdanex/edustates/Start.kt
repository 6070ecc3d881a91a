/*
 * Launches the app in Robolectric and prints its activity class, loaded URL, registered bridges
 * and secure-window state. The same file holds top-level helpers that both test classes use:
 * launch starts the launcher activity from the package's own launch intent, and find and webView
 * locate the WebView by searching the view tree depth-first.
 */
package com.ixdanex.edustates

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.WebView
import androidx.core.view.children
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

// The README's start, no test (surefire leaves it out): prints what the app's screen holds
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch()
        val webView = activity.webView()
        // Reads the shadow's javascriptInterfaces field by reflection to list every registered
        // bridge name with its object's class.
        val bridges = ReflectionHelpers.getField<Map<String, Any>>(shadowOf(webView), "javascriptInterfaces")
        println("Started ${activity.javaClass.name}")
        println("WebView opened ${shadowOf(webView).lastLoadedUrl}")
        println("Bridges: ${bridges.mapValues { it.value.javaClass.simpleName }}")
        println("Window secure: ${activity.window.attributes.flags and FLAG_SECURE != 0}")
    }
}

// Starts the activity that the manifest names for MAIN/LAUNCHER, as the launcher does
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    // Throws if the package declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    // setup takes the activity through create, start and resume, so the WebView has been created
    // and has loaded its URL.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/**
 * Returns this view if it matches, otherwise the first match among its children searched
 * depth-first. A leaf that doesn't match gives null.
 */
fun View.find(type: Class<*>): View? =
    if (type.isInstance(this)) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(type) }

/**
 * Throws if the window holds no WebView, because a null result can't be cast to WebView.
 */
fun Activity.webView() = window.decorView.find(WebView::class.java) as WebView
