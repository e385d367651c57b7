@file:JvmName("ExamPreferencesRepositoryKt")

package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Extension property to access Preferences DataStore in Android Context.
 */
internal val Context.examDataStore: DataStore<Preferences> by preferencesDataStore(name = "cbt_exam_browser_prefs")
