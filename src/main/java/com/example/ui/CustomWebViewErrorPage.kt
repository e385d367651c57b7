/*
 * Turns a WebView load failure into Indonesian user-facing text and then into a complete
 * standalone HTML error page for the exam browser. resolveFriendlyErrorInfo classifies the failure
 * from the WebView error code, the raw description and a connectivity flag, and returns a Triple
 * of title, message and diagnostic code. Those three values line up with buildHtml's errorTitle,
 * errorMessage and diagnosticCode parameters, which HTML-escapes them through escapeHtml before
 * placing them in the page. The generated page carries its own CSS and script and calls back into
 * a window.CbtExamBridge object, if one exists, to retry or to open the default portal. The object
 * holds no mutable state, so calls may come in any order.
 */
package com.example.ui

import android.webkit.WebViewClient

/**
 * Utilitas profesional untuk merender halaman error kustom internal sistem
 * sebagai pengganti layar "Halaman tidak tersedia" bawaan WebView Android.
 */
object CustomWebViewErrorPage {
    /**
     * As a const val this string is inlined at compile time wherever it is used, so a change here
     * takes effect only after the code that uses it is rebuilt.
     */
    const val CUSTOM_ERROR_BASE_URL = "https://cbt-local.security.internal/offline"

    /**
     * Menghasilkan teks informatif ramah pengguna berdasarkan kode error WebView
     */
    fun resolveFriendlyErrorInfo(
        errorCode: Int,
        rawDescription: String?,
        isNetworkConnected: Boolean
    ): Triple<String, String, String> {
        // A null description becomes an empty string, so every contains check below is false and
        // only the error code and connectivity flag decide the branch. Uppercasing makes the
        // substring checks case-insensitive. For example "net::err_name_not_resolved" matches
        // ERR_NAME_NOT_RESOLVED.
        val descUpper = rawDescription?.uppercase() ?: ""
        
        // The branches are tried top to bottom and the first match wins, so their order sets
        // priority. A false isNetworkConnected overrides everything. For example
        // ERROR_FAILED_SSL_HANDSHAKE with isNetworkConnected false still yields
        // NET_OFFLINE_OR_DNS. DNS failures (ERROR_HOST_LOOKUP, ERR_NAME_NOT_RESOLVED) also land
        // here even when the device reports a connection.
        return if (!isNetworkConnected || errorCode == WebViewClient.ERROR_HOST_LOOKUP || 
            descUpper.contains("ERR_INTERNET_DISCONNECTED") || 
            descUpper.contains("ERR_NAME_NOT_RESOLVED") || 
            descUpper.contains("ERR_NETWORK_CHANGED") || 
            descUpper.contains("ERR_ADDRESS_UNREACHABLE")) {
            // The Triple order is title, message, diagnostic code. Every branch keeps this order,
            // and buildHtml's parameters expect it.
            Triple(
                "Koneksi ke Server Ujian Terputus",
                "Perangkat tidak dapat menjangkau server CBT. Pastikan Wi-Fi ruang ujian atau paket data seluler Anda aktif dan stabil.",
                "NET_OFFLINE_OR_DNS"
            )
        } else if (errorCode == WebViewClient.ERROR_TIMEOUT || descUpper.contains("ERR_CONNECTION_TIMED_OUT") || descUpper.contains("ERR_TIMED_OUT")) {
            // Reached only when the device is connected and no offline or DNS marker matched. The
            // timeout code or either timeout marker in the description selects it.
            Triple(
                "Waktu Koneksi Server CBT Habis (Timeout)",
                "Server ujian merespons terlalu lama. Hal ini biasanya terjadi saat trafik ruang ujian sedang padat. Silakan tekan tombol Coba Lagi.",
                "NET_CONNECTION_TIMEOUT"
            )
        } else if (errorCode == WebViewClient.ERROR_CONNECT || descUpper.contains("ERR_CONNECTION_REFUSED") || descUpper.contains("ERR_CONNECTION_RESET")) {
            // Covers a refused connection and a connection reset mid-transfer. It is checked
            // before the SSL branch, so a description that mentions both a reset and a certificate
            // reports SERVER_CONN_REFUSED.
            Triple(
                "Gagal Terhubung ke Layanan Server CBT",
                "Koneksi ke portal ujian ditolak atau terputus di tengah jalan. Periksa jaringan lokal atau hubungi pengawas ruang ujian.",
                "SERVER_CONN_REFUSED"
            )
        } else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE || descUpper.contains("SSL") || descUpper.contains("CERT")) {
            // The "SSL" and "CERT" checks are plain substring matches anywhere in the uppercased
            // description. Any description containing them, such as "NET::ERR_CERT_DATE_INVALID",
            // falls here once the earlier branches have not matched.
            Triple(
                "Verifikasi Keamanan SSL Gagal",
                "Terjadi kendala saat memverifikasi sertifikat keamanan server ujian. Pastikan tanggal dan waktu pada perangkat Anda sudah sesuai.",
                "SSL_HANDSHAKE_ALERT"
            )
        } else if (descUpper.startsWith("HTTP_")) {
            // Here the uppercased description itself becomes the diagnostic code and is also
            // placed in the title. For example "http_503" gives the title "Server Ujian Sedang
            // Sibuk (HTTP_503)" and the code "HTTP_503". These strings are not escaped here;
            // buildHtml escapes the title and code before inserting them.
            Triple(
                "Server Ujian Sedang Sibuk (${descUpper})",
                "Server portal CBT mengembalikan status gangguan sementara. Tunggu beberapa saat lalu muat ulang halaman ujian.",
                descUpper
            )
        } else {
            // Catch-all for any other code or description, including a null description on a
            // connected device, so the function always returns a Triple and never throws.
            Triple(
                "Halaman Ujian Tidak Dapat Dimuat",
                "Sistem pengamanan ExamBrowser mencegah tampilan error browser standar. Silakan periksa koneksi Anda lalu muat ulang halaman.",
                "CBT_LOAD_INTERRUPTED"
            )
        }
    }

    /**
     * Mengembalikan seutuhnya teks HTML + JS + CSS Premium error handler
     */
    fun buildHtml(
        targetUrl: String,
        errorTitle: String,
        errorMessage: String,
        diagnosticCode: String,
        isNetworkConnected: Boolean,
        networkTypeLabel: String
    ): String {
        // All four caller-supplied texts are escaped before interpolation because they land inside
        // element content in the raw HTML below. Unescaped markup in a URL or description would
        // otherwise be parsed as part of the page.
        val safeUrl = escapeHtml(targetUrl)
        val safeTitle = escapeHtml(errorTitle)
        val safeMessage = escapeHtml(errorMessage)
        val safeCode = escapeHtml(diagnosticCode)
        
        // The network type label appears only in the connected case. For example "WIFI" gives
        // "JARINGAN TERDETEKSI (WIFI)", while a disconnected device shows "PERANGKAT OFFLINE" and
        // ignores the label.
        val statusBadgeText = if (isNetworkConnected) "JARINGAN TERDETEKSI ($networkTypeLabel)" else "PERANGKAT OFFLINE"
        // The same flag picks a green or red family for the status pill. The dot uses a solid
        // colour, and the background and border use that hue at alpha 0.14–0.16 and 0.45. All of
        // them are spliced into the .status-pill and .status-dot CSS rules.
        val statusDotColor = if (isNetworkConnected) "#10B981" else "#EF4444" // Emerald vs Rose
        val statusBgColor = if (isNetworkConnected) "rgba(16, 185, 129, 0.14)" else "rgba(239, 68, 68, 0.16)"
        val statusBorderColor = if (isNetworkConnected) "rgba(16, 185, 129, 0.45)" else "rgba(239, 68, 68, 0.45)"

        return """
            <!DOCTYPE html>
            <html lang="id">
            <head>
                <meta charset="UTF-8" />
                <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
                <title>Status Koneksi Portal Ujian CBT</title>
                <style>
                    * {
                        box-sizing: border-box;
                        margin: 0;
                        padding: 0;
                        -webkit-tap-highlight-color: transparent;
                        user-select: none;
                        -webkit-user-select: none;
                    }
                    body {
                        min-height: 100vh;
                        background: radial-gradient(circle at top right, #112645 0%, #070D19 65%);
                        color: #F8FAFC;
                        font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        padding: 20px 16px;
                    }
                    .card {
                        width: 100%;
                        max-width: 480px;
                        background: rgba(15, 25, 45, 0.94);
                        border: 1px solid rgba(56, 189, 248, 0.28);
                        border-radius: 22px;
                        padding: 24px 20px;
                        box-shadow: 0 20px 45px rgba(0, 0, 0, 0.55);
                        text-align: center;
                    }
                    .status-pill {
                        display: inline-flex;
                        align-items: center;
                        gap: 8px;
                        padding: 6px 13px;
                        border-radius: 999px;
                        background: ${statusBgColor};
                        border: 1px solid ${statusBorderColor};
                        font-size: 11px;
                        font-weight: 700;
                        letter-spacing: 0.6px;
                        color: #E2E8F0;
                        margin-bottom: 18px;
                    }
                    .status-dot {
                        width: 8px;
                        height: 8px;
                        border-radius: 50%;
                        background: ${statusDotColor};
                        box-shadow: 0 0 8px ${statusDotColor};
                    }
                    .icon-wrap {
                        width: 72px;
                        height: 72px;
                        margin: 0 auto 16px auto;
                        border-radius: 20px;
                        background: linear-gradient(135deg, rgba(239, 68, 68, 0.2), rgba(245, 158, 11, 0.16));
                        border: 1px solid rgba(239, 68, 68, 0.45);
                        display: flex;
                        align-items: center;
                        justify-content: center;
                    }
                    .icon-wrap svg {
                        width: 38px;
                        height: 38px;
                        stroke: #F87171;
                    }
                    h1 {
                        font-size: 20px;
                        line-height: 1.3;
                        font-weight: 700;
                        color: #FFFFFF;
                        margin-bottom: 10px;
                    }
                    .desc {
                        font-size: 14px;
                        line-height: 1.55;
                        color: #94A3B8;
                        margin-bottom: 18px;
                    }
                    .diag-box {
                        background: rgba(7, 13, 25, 0.78);
                        border: 1px solid rgba(148, 163, 184, 0.2);
                        border-radius: 14px;
                        padding: 12px 14px;
                        text-align: left;
                        margin-bottom: 18px;
                    }
                    .diag-row {
                        display: flex;
                        justify-content: space-between;
                        align-items: center;
                        font-size: 12px;
                        padding: 4px 0;
                    }
                    .diag-label {
                        color: #64748B;
                        font-weight: 600;
                    }
                    .diag-val {
                        color: #38BDF8;
                        font-family: monospace;
                        font-size: 11.5px;
                        max-width: 68%;
                        overflow: hidden;
                        text-overflow: ellipsis;
                        white-space: nowrap;
                    }
                    .checklist {
                        text-align: left;
                        background: rgba(23, 37, 64, 0.55);
                        border-radius: 14px;
                        padding: 12px 14px;
                        margin-bottom: 20px;
                    }
                    .checklist-title {
                        font-size: 12px;
                        font-weight: 700;
                        color: #CBD5E1;
                        margin-bottom: 8px;
                    }
                    .checklist-item {
                        font-size: 12px;
                        color: #94A3B8;
                        line-height: 1.45;
                        margin-bottom: 5px;
                        padding-left: 14px;
                        position: relative;
                    }
                    .checklist-item::before {
                        content: "${"\u2022"}";
                        position: absolute;
                        left: 2px;
                        color: #10B981;
                        font-weight: bold;
                    }
                    .btn-primary {
                        width: 100%;
                        border: none;
                        border-radius: 14px;
                        padding: 14px 18px;
                        font-size: 15px;
                        font-weight: 700;
                        background: linear-gradient(90deg, #10B981, #059669);
                        color: #042F2E;
                        cursor: pointer;
                        margin-bottom: 10px;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        gap: 8px;
                        box-shadow: 0 6px 18px rgba(16, 185, 129, 0.28);
                    }
                    .btn-primary:active {
                        transform: scale(0.98);
                    }
                    .btn-secondary {
                        width: 100%;
                        border: 1px solid rgba(56, 189, 248, 0.45);
                        border-radius: 14px;
                        padding: 12px 16px;
                        font-size: 13.5px;
                        font-weight: 600;
                        background: rgba(12, 74, 110, 0.25);
                        color: #38BDF8;
                        cursor: pointer;
                    }
                    .countdown {
                        margin-top: 14px;
                        font-size: 12px;
                        color: #64748B;
                    }
                    .countdown span {
                        color: #10B981;
                        font-weight: 700;
                    }
                </style>
            </head>
            <body>
                <div class="card">
                    <div class="status-pill">
                        <span class="status-dot"></span>
                        <span>${statusBadgeText}</span>
                    </div>

                    <div class="icon-wrap">
                        <svg viewBox="0 0 24 24" fill="none" stroke-width="2" stroke-linecap="round" stroke-linejoin="round">
                            <path d="M12 22s8-4 8-10V5l-8-3-8 3v7c0 6 8 10 8 10z"></path>
                            <line x1="12" y1="8" x2="12" y2="12"></line>
                            <line x1="12" y1="16" x2="12.01" y2="16"></line>
                        </svg>
                    </div>

                    <h1>${safeTitle}</h1>
                    <p class="desc">${safeMessage}</p>

                    <div class="diag-box">
                        <div class="diag-row">
                            <span class="diag-label">Portal Ujian</span>
                            <span class="diag-val">${safeUrl}</span>
                        </div>
                        <div class="diag-row">
                            <span class="diag-label">Status Kiosk</span>
                            <span class="diag-val" style="color:#10B981;">TERKUNCI AMAN</span>
                        </div>
                        <div class="diag-row">
                            <span class="diag-label">Kode Diagnostik</span>
                            <span class="diag-val" style="color:#F59E0B;">${safeCode}</span>
                        </div>
                    </div>

                    <div class="checklist">
                        <div class="checklist-title">Panduan Pemulihan Cepat:</div>
                        <div class="checklist-item">Pastikan perangkat masih terhubung ke jaringan Wi-Fi ruang ujian atau data seluler.</div>
                        <div class="checklist-item">Jangan menutup paksa aplikasi agar sesi Kunci Layar tidak mencatat pelanggaran.</div>
                        <div class="checklist-item">Tekan tombol <b>Muat Ulang Halaman Ujian</b> di bawah untuk mencoba kembali.</div>
                    </div>

                    <button class="btn-primary" onclick="triggerRetry()">
                        <span>${"\u21bb"} Muat Ulang Halaman Ujian</span>
                    </button>

                    <button class="btn-secondary" onclick="triggerDefaultPortal()">
                        <span>Kembali ke Portal Utama Ujian</span>
                    </button>

                    <div class="countdown" id="retryStatus">
                        Mencoba menghubungkan ulang otomatis dalam <span id="secLeft">12</span> detik...
                    </div>
                </div>

                <script>
                    var seconds = 12;
                    var timer = setInterval(function() {
                        seconds--;
                        var el = document.getElementById('secLeft');
                        if (el) el.textContent = seconds;
                        if (seconds <= 0) {
                            clearInterval(timer);
                            triggerRetry();
                        }
                    }, 1000);

                    function triggerRetry() {
                        clearInterval(timer);
                        var statusEl = document.getElementById('retryStatus');
                        if (statusEl) statusEl.innerHTML = '<span>Menghubungkan kembali ke server CBT...</span>';
                        if (window.CbtExamBridge && window.CbtExamBridge.retryLastUrl) {
                            window.CbtExamBridge.retryLastUrl();
                        }
                    }

                    function triggerDefaultPortal() {
                        clearInterval(timer);
                        if (window.CbtExamBridge && window.CbtExamBridge.openDefaultCbtPortal) {
                            window.CbtExamBridge.openDefaultCbtPortal();
                        }
                    }
                </script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Ampersands must be replaced first. Otherwise the entities made by the later replacements
     * would be escaped again, for example "<" would become "&lt;" and then "&amp;lt;". Quotes are
     * escaped too, so the output also fits inside a double- or single-quoted attribute.
     */
    private fun escapeHtml(input: String): String {
        // Each replace runs over the whole string in turn. For example `a<b & "c"` becomes `a&lt;b
        // &amp; &quot;c&quot;`, and an empty input returns an empty string.
        return input.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }
}
