package com.example.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads proctor PINs and the latest app version from a Google Sheet through its CSV export. The
 * export is fetched from the host that the sheet URL names, so a sheet URL setting pointing at
 * another server (such as the stand-in in stubs/) is followed as it is.
 */
object GoogleSheetPinSyncService {

    private const val TIMEOUT_MS = 10_000

    /** Every non-blank cell of the sheet's first column, in order, one PIN each. */
    suspend fun fetchPinsFromSheet(sheetUrl: String): Result<List<String>> = fetchCsvRows(sheetUrl).mapCatching { rows ->
        val pins = rows.mapNotNull { row -> row.firstOrNull()?.trim()?.takeIf { it.isNotBlank() } }.distinct()
        if (pins.isEmpty()) throw IllegalStateException("Sheet PIN kosong")
        pins
    }

    /** The first non-blank cell of the sheet is the latest version, such as "1.2". */
    suspend fun fetchVersionFromSheet(sheetUrl: String): Result<String> = fetchCsvRows(sheetUrl).mapCatching { rows ->
        rows.flatten().map { it.trim() }.firstOrNull { it.isNotBlank() }
            ?: throw IllegalStateException("Sheet versi kosong")
    }

    /**
     * ".../spreadsheets/d/ID/edit?usp=sharing" becomes ".../spreadsheets/d/ID/export?format=csv" on
     * the same scheme, host and port; a URL without a sheet ID is fetched as given.
     */
    private fun buildCsvExportUrl(sheetUrl: String): String {
        val url = URL(sheetUrl.trim())
        val sheetId = Regex("/spreadsheets/d/([^/?#]+)").find(url.path)?.groupValues?.get(1)
            ?: return url.toString()
        val port = if (url.port == -1) "" else ":${url.port}"
        return "${url.protocol}://${url.host}$port/spreadsheets/d/$sheetId/export?format=csv"
    }

    private suspend fun fetchCsvRows(sheetUrl: String): Result<List<List<String>>> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(buildCsvExportUrl(sheetUrl)).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.instanceFollowRedirects = true
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP $status")
                // PIN and version cells hold no commas, so a cell is what lies between commas.
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    .lines().map { line -> line.split(",").map { it.trim().removeSurrounding("\"") } }
            } finally {
                connection.disconnect()
            }
        }
    }
}
