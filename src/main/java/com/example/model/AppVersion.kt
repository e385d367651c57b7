package com.example.model

/**
 * Compares dotted versions part by part as numbers, so "1.10" is newer than "1.9" and "1.0.1"
 * newer than "1.0". Missing parts count as 0 and a part's non-digits are ignored ("v1.2" is 1.2).
 */
fun isVersionNewer(latest: String, current: String): Boolean {
    val latestParts = versionParts(latest)
    val currentParts = versionParts(current)
    for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
        val l = latestParts.getOrElse(i) { 0 }
        val c = currentParts.getOrElse(i) { 0 }
        if (l != c) return l > c
    }
    return false
}

private fun versionParts(version: String): List<Int> =
    version.trim().split(".").map { part -> part.filter { it.isDigit() }.toIntOrNull() ?: 0 }
