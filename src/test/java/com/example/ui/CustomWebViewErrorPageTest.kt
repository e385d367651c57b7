/*
 * Unit tests for the WebView error page helper: which diagnostic code a load error gets, and
 * whether the HTML escapes the text it shows. resolveFriendlyErrorInfo returns a triple, of which
 * only the third part, the code, is checked here.
 */
package com.example.ui

import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CustomWebViewErrorPageTest {
    private fun code(errorCode: Int, description: String?, online: Boolean = true) =
        CustomWebViewErrorPage.resolveFriendlyErrorInfo(errorCode, description, online).third

    @Test
    fun eachErrorMapsToItsDiagnosticCodeInOrder() {
        // Being offline outranks the time-out code.
        assertEquals("NET_OFFLINE_OR_DNS", code(WebViewClient.ERROR_TIMEOUT, null, online = false))
        assertEquals("NET_OFFLINE_OR_DNS", code(WebViewClient.ERROR_HOST_LOOKUP, null))
        // A lower-case description still maps to the time-out code, so description text is matched
        // case-insensitively.
        assertEquals("NET_CONNECTION_TIMEOUT", code(-1, "net::err_timed_out"))
        // The connection-reset text wins over the word "SSL", so it is checked before the SSL
        // case.
        assertEquals("SERVER_CONN_REFUSED", code(-1, "ERR_CONNECTION_RESET over SSL"))
        assertEquals("SSL_HANDSHAKE_ALERT", code(-11, "SSL_ERROR_3"))
        assertEquals("HTTP_503", code(WebViewClient.ERROR_UNKNOWN, "HTTP_503"))
        // With no known code and no description, the fallback code is used.
        assertEquals("CBT_LOAD_INTERRUPTED", code(-1, null))
    }

    @Test
    fun pageEscapesWhatItShows() {
        // The URL, title and message carry &, <, >, double and single quotes, and each must come
        // out as an HTML entity.
        val html = CustomWebViewErrorPage.buildHtml("https://x.example/?a=1&b=<script>", "T \"q\"", "it's", "C", false, "Wi-Fi")
        assertTrue(html.contains("https://x.example/?a=1&amp;b=&lt;script&gt;"))
        assertTrue(html.contains("T &quot;q&quot;") && html.contains("it&#39;s"))
        assertFalse(html.contains("b=<script>"))
        // With false among the arguments, the page shows the offline heading.
        assertTrue(html.contains("PERANGKAT OFFLINE"))
    }
}
