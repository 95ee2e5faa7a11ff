/*
 * Keeps exam session state and a violation log in private shared preferences, so it outlives the
 * process. startNewSession resets the counter and seeds the log, addViolation raises the count and
 * appends a timestamped line, and finishSession copies the count and a closed log into separate
 * last-session keys and clears the active flag. Every write uses apply, so the disk write happens
 * later, but later reads through the same preferences already see the new values.
 */
package com.milarix.smpn28exam

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class ExamSecurityLog(context: Context) {

    /**
     * Every instance opens this same named file, so state written through one instance is read by
     * any other.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("smpn28_exam_security", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_SESSION_ACTIVE = "session_active"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_VIOLATION_COUNT = "violation_count"
        private const val KEY_LOG = "violation_log"
        private const val KEY_SESSION_STARTED = "session_started"

        // Dipakai untuk menyimpan ringkasan sesi terakhir yang sudah selesai.
        private const val KEY_LAST_SESSION_COUNT = "last_session_count"
        private const val KEY_LAST_SESSION_LOG = "last_session_log"
    }

    fun isSessionActive(): Boolean {
        return preferences.getBoolean(KEY_SESSION_ACTIVE, false)
    }

    /**
     * Overwrites the current log and count of any earlier session, while the last-session keys are
     * left as they were, so the summary of the previous finished session stays readable.
     */
    fun startNewSession() {
        val sessionId = UUID.randomUUID().toString()
        val startedAt = waktuSekarang()

        preferences.edit()
            .putBoolean(KEY_SESSION_ACTIVE, true)
            .putString(KEY_SESSION_ID, sessionId)
            .putInt(KEY_VIOLATION_COUNT, 0)
            .putString(KEY_SESSION_STARTED, startedAt)
            .putString(KEY_LOG, "[" + startedAt + "] SESI UJIAN DIMULAI")
            .apply()
    }

    fun getViolationCount(): Int {
        return preferences.getInt(KEY_VIOLATION_COUNT, 0)
    }

    /**
     * The new total is stored and returned, so a stored count of 2 becomes 3 and the caller gets
     * 3; no check of the active flag is made here.
     */
    fun addViolation(jenis: String): Int {
        val currentCount = getViolationCount() + 1
        val waktu = waktuSekarang()
        val existingLog = preferences.getString(KEY_LOG, "") ?: ""

        // The blank check avoids a leading newline when the log holds nothing yet.
        val newLog = if (existingLog.isBlank()) {
            "[" + waktu + "] " + jenis
        } else {
            existingLog + "\n[" + waktu + "] " + jenis
        }

        preferences.edit()
            .putInt(KEY_VIOLATION_COUNT, currentCount)
            .putString(KEY_LOG, newLog)
            .apply()

        return currentCount
    }

    /**
     * The current log and count are not cleared here, so getCurrentLog keeps returning this
     * session's text until the next startNewSession.
     */
    fun finishSession() {
        val violationCount = getViolationCount()
        val currentLog = preferences.getString(KEY_LOG, "") ?: ""
        val waktu = waktuSekarang()

        val finalLog = if (currentLog.isBlank()) {
            "[" + waktu + "] SESI UJIAN SELESAI"
        } else {
            currentLog + "\n[" + waktu + "] SESI UJIAN SELESAI"
        }

        preferences.edit()
            .putInt(KEY_LAST_SESSION_COUNT, violationCount)
            .putString(KEY_LAST_SESSION_LOG, finalLog)
            .putBoolean(KEY_SESSION_ACTIVE, false)
            .apply()
    }

    fun getCurrentLog(): String {
        return preferences.getString(KEY_LOG, "") ?: ""
    }

    fun getLastSessionLog(): String {
        return preferences.getString(KEY_LAST_SESSION_LOG, "") ?: ""
    }

    fun getLastSessionViolationCount(): Int {
        return preferences.getInt(KEY_LAST_SESSION_COUNT, 0)
    }

    /**
     * Uses the device default locale with a day-month-year date and a 24-hour clock.
     */
    private fun waktuSekarang(): String {
        val formatter = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())
        return formatter.format(Date())
    }
}
