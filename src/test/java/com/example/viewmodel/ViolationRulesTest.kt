/*
 * Tests the rules the ViewModel applies before it logs a security violation. It builds its own
 * ViewModel on the application context with no screen. recordSecurityViolation reports whether it
 * logged the entry: it logs nothing before an exam session, and nothing before an exam page has
 * started loading. A repeat of the same type within 1.5 s is dropped, but a different type is
 * logged at once.
 */
package com.example.viewmodel

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.ExamPreferencesRepository
import com.example.model.SecurityViolationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ViolationRulesTest {
    private val vm = ExamBrowserViewModel(ExamPreferencesRepository(ApplicationProvider.getApplicationContext()))

    private fun record(type: SecurityViolationType) = vm.recordSecurityViolation(type, "uji")

    @Test
    fun violationsAreLoggedOnlyInLockedExamAndRepeatsAreDebounced() {
        // No exam session has started, so nothing is logged.
        assertFalse(record(SecurityViolationType.MULTI_WINDOW_DETECTED))
        vm.startExamSession()
        assertFalse("an unlocked page logs nothing", record(SecurityViolationType.MULTI_WINDOW_DETECTED))

        // Starting a page load inside the session is what turns logging on.
        vm.onWebPageStarted("https://cbt.school.example/exam/1")
        assertTrue(record(SecurityViolationType.MULTI_WINDOW_DETECTED))
        assertFalse("same type within 1.5 s", record(SecurityViolationType.MULTI_WINDOW_DETECTED))
        assertTrue("another type", record(SecurityViolationType.FAILED_EXIT_PIN_ATTEMPT))
        Thread.sleep(1_600) // the debounce runs on wall time
        assertTrue(record(SecurityViolationType.FAILED_EXIT_PIN_ATTEMPT))
        // The three entries are one multi-window violation and two failed exit-PIN attempts; the
        // dropped repeat is not counted.
        assertEquals(3, vm.uiState.value.violations.size)
        // A failed exit-PIN violation sets the locked message, which ends with the detail text
        // passed in.
        assertEquals("PIN Keluar Salah: uji", vm.uiState.value.exitAttemptLockedMessage)
    }
}
