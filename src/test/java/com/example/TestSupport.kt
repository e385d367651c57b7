package com.example

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.model.ExamScreenState
import com.example.viewmodel.ExamBrowserViewModel

/** Lets the splash run its 2.65 s course; the lobby (or the exam) shows after it. */
fun AndroidComposeTestRule<*, MainActivity>.passSplash() {
    mainClock.advanceTimeBy(3_000)
    waitForIdle()
}

/** The ViewModel that MainActivity's `by viewModels` made. */
val AndroidComposeTestRule<*, MainActivity>.viewModel: ExamBrowserViewModel
    get() = ViewModelProvider(activity)[ExamBrowserViewModel::class.java]

fun AndroidComposeTestRule<*, MainActivity>.clickTag(tag: String) {
    val node = onNodeWithTag(tag)
    runCatching { node.performScrollTo() } // nodes outside the lobby's scrolling column need no scroll
    node.performClick()
}

fun AndroidComposeTestRule<*, MainActivity>.onAllNodesWithTextCount(text: String): Int =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

/** Starts the exam from the lobby, then leaves it through "Keluar" and the exit-PIN dialog. */
fun AndroidComposeTestRule<*, MainActivity>.leaveExamWithPin(pin: String) {
    clickTag("start_exam_button")
    clickTag("exit_exam_button")
    onNodeWithTag("exit_pin_input").performTextReplacement(pin)
    clickTag("exit_pin_submit_button")
    waitForIdle()
    org.junit.Assert.assertEquals(ExamScreenState.LOBBY, viewModel.uiState.value.screenState)
}
