/*
 * Starts AppStart's activity with its outside dependencies ready. The local server for network
 * services is started and AndroidKeyStoreStandIn is registered before the activity starts, so
 * network and key store calls made at start have somewhere to go. The screen's text and PNG are
 * then written beside the app.out path.
 */
package com.privarix.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.device.AndroidKeyStoreStandIn
import java.io.File

/**
 * The app's start on Robolectric, run by ./start.sh: builds an activity (the launcher, or the one named
 * by -Dapp.activity), lets the main looper run, prints the screen's text and writes its PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class AppStart {
    @Test
    fun start() {
        OutsideServices.start()
        AndroidKeyStoreStandIn.register()
        val screen = Screen.start(System.getProperty("app.activity"))
        // Without app.out, both files go to the working directory as screen.txt and screen.png.
        val out = File(System.getProperty("app.out") ?: "screen")
        val text = screen.text()
        // Parent directories are created here, so the PNG written next finds its directory in
        // place.
        File(out.path + ".txt").apply { absoluteFile.parentFile?.mkdirs() }.writeText(text)
        screen.png(File(out.path + ".png"))
        println(text)
    }
}

/** A phone's screen: 360 by 780 dp at xhdpi. */
const val SCREEN = "w360dp-h780dp-xhdpi"
