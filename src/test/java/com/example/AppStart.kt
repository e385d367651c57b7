package com.example

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host (Robolectric): the real MainActivity, past the splash to the lobby.
 * Prints the texts on the screen and saves target/lobby.png. Not a test of its own; run it with
 * `mvn test -Dtest=AppStart`. With -Dsheet.url=http://127.0.0.1:8085/spreadsheets/d/PIN_SHEET/edit
 * (and -Dversion.sheet.url=...) it first points the settings at that sheet and presses both sync
 * buttons.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.passSplash()
        System.getProperty("sheet.url")?.let { pinSheet ->
            rule.runOnUiThread {
                val config = rule.viewModel.uiState.value.config
                rule.viewModel.saveProctorConfig(config.copy(googleSheetUrl = pinSheet, versionGoogleSheetUrl = System.getProperty("version.sheet.url") ?: pinSheet))
            }
            rule.settled()
            rule.clickTag("sync_pin_button")
            // The lobby shows the sync's result once it is done, success or failure.
            rule.waitUntil(10_000) { rule.onAllNodesWithTag("sync_result_text").fetchSemanticsNodes().isNotEmpty() }
            rule.clickTag("sync_version_button")
            rule.waitUntil(10_000) { !rule.viewModel.uiState.value.versionState.isSyncing }
        }
        rule.waitForIdle()
        println("== screen texts ==")
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        }
        val file = File("target/lobby.png")
        file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
