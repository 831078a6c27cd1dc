/*
 * Runs the app start once under Robolectric with native graphics and reports what appeared: the
 * semantic texts as printed lines and a PNG of the window's decor view. It passes only when all
 * four home tab labels are among those texts.
 */
package com.obbevia.privatechat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): launches MainActivity through the Application from the manifest, as a device
 * would, lets it settle, skips the startup show if it plays, prints the texts on screen and saves
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Collects Text entries depth first, the node's own before its children's; the unmerged tree
     * keeps each label on its own node.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    private fun screenTexts() = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())

    @Test
    fun launch() {
        rule.waitForIdle()
        // The skip tap happens only when a 跳过 node exists, so the test runs whether or not the
        // startup show is enabled.
        if (rule.onAllNodesWithText("跳过").fetchSemanticsNodes().isNotEmpty()) {
            println("startup show: ${screenTexts()}")
            rule.onNodeWithText("跳过").performClick()
            rule.waitForIdle()
        }
        val shown = screenTexts()
        println("on screen: $shown")
        val root = rule.activity.window.decorView
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        // The path is relative to the working directory, and the output stream does not create a
        // missing target folder.
        val out = File("target", "app-start.png")
        out.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${png.width}x${png.height} -> ${out.absolutePath}")
        assertTrue("home screen not up: $shown", shown.containsAll(listOf("会话", "通讯录", "发现", "设置")))
    }
}
