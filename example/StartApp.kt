/*
 * The start, not a test: `mvn -B test -Dtest=com.elvidor.satellite_location_tracker.StartApp
 * -Dsurefire.failIfNoSpecifiedTests=false` (README). Robolectric creates TrackerApplication from
 * the manifest and launches MainActivity; this prints the texts the Tracker tab shows and saves a
 * picture of the screen to target/start-screen.png.
 */
package com.elvidor.satellite_location_tracker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // The draft track is made on a background thread; the tab is ready once Start can be pressed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Start tracking").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach(::println)
        // uiAutomation.takeScreenshot() needs Java 21 for a single full-screen window, so the
        // window is drawn into a bitmap directly.
        val window = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        File("target/start-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/start-screen.png")
    }
}
