package com.norleren.gl

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, as the phone does it: KGL starts, then the manifest's launcher activity, which routes to the screen
 * the app's state calls for. README's start command runs this and reads what it prints; the screenshot is saved
 * as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun launcherOpensSignInForANewUser() {
        val app = Screens.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Screens.start<Activity>(launch)
        assertTrue(launcher.isFinishing)
        val screen = Screens.next<Activity>()!!
        val texts = Screens.texts(screen)
        val shot = Screens.screenshot(screen, File("target/start.png"))
        println("START: " + launcher.javaClass.name + " -> " + screen.javaClass.name)
        println("SCREEN TEXTS: " + texts)
        println("SCREENSHOT: " + shot.absolutePath)
        assertEquals(AuthActivity::class.java, screen.javaClass)
    }
}
