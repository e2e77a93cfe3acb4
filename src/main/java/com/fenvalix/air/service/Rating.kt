/*
 * Decides on each activity start whether to show a multi-step rating dialog or the Play in-app
 * review flow. All of its state lives in the default shared preferences. onCreate marks first use
 * and records the install time once, and onStart runs the decision. The custom dialog wins
 * whenever it is due, and the Play flow is tried only otherwise. Each dialog answer stores a flag
 * or timestamp that gates later prompts.
 */
package com.fenvalix.air.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.review.ReviewManagerFactory
import com.fenvalix.air.BuildConfig
import com.fenvalix.air.R
import java.util.concurrent.TimeUnit

const val RATING_LOG_TAG = "AIRRIA:Rating"

const val PREF_SHOW = "show"
const val PREF_FIRST_USE = "first_use"
const val PREF_INSTALL_TIME = "install_time"
const val PREF_RATING_SHOWN = "rating_shown"

const val PREF_RATE_DONE = "rate_done_2"

const val PREF_RATE_NEVER = "rate_never"
const val PREF_RATE_DISLIKE = "rate_dislike"
const val PREF_RATE_LATER = "rate_later"
const val PREF_RATE_LATER_PS = "rate_later_play_store"

/**
 * Milliseconds, so 148 hours. isTimeToRateAgain requires this much time past the stored
 * PREF_RATE_LATER value.
 */
const val TIME_TO_RATE_AGAIN = 532800000L

/**
 * 30 days. setRateLaterDislike stores now plus this value, so with the 148-hour gap the next
 * prompt comes after about 36 days and 4 hours.
 */
const val TIME_TO_RATE_AGAIN_WHEN_DISLIKE = 2592000000L

/**
 * 220 hours. setRateLaterCancel stores now plus this value, so adding the 148-hour gap gives 368
 * hours, about 15 days and 8 hours.
 */
const val TIME_TO_RATE_AGAIN_WHEN_CANCEL = 792000000L

/**
 * market builds the store URI by appending the app's package name.
 */
const val PLAY_STORE_PREFIX = "market://details?id="

class Rating(val context: Activity) {

    val SUPPORT_EMAIL = "feedback@mail.example"

    /**
     * show(PREF_FIRST_USE) is true only on the very first call, because it stores its marker.
     * setInstallTime also writes only when nothing is stored yet, so the first install time is
     * kept.
     */
    fun onCreate() {
        if (show(PREF_FIRST_USE)) {
            setInstallTime(System.currentTimeMillis())
        }
    }

    fun onStart() {
        showRating()
    }

    /**
     * When the custom dialog is not due, the Play flow is requested. Its timestamp is saved only
     * after a successful request finishes launching, whatever the launch result. A failed request
     * saves nothing, so the next start tries again.
     */
    private fun showRating() {
        Log.i(RATING_LOG_TAG, "Rating: showRating")
        if (shouldAskForRating()) {
            showRatingDialog()
        } else {
            if (shouldAskForRatingPlayStore()) {
                val manager = ReviewManagerFactory.create(context)
                Log.i(RATING_LOG_TAG, "Rating: request flow")
                val request = manager.requestReviewFlow()
                request.addOnCompleteListener { task ->
                    Log.i(RATING_LOG_TAG, "Rating: request success ${task.isSuccessful}")
                    if (task.isSuccessful) {
                        // We can get the ReviewInfo object
                        val reviewInfo = task.result
                        Log.i(RATING_LOG_TAG, "Rating: launch ${task.isSuccessful}")
                        val flow = manager.launchReviewFlow(context, reviewInfo)
                        flow.addOnCompleteListener { result ->
                            Log.i(RATING_LOG_TAG, "Rating: launch success ${result.isSuccessful}")
                            setRateLaterPlayStore()
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the string resource and delegates to the text overload.
     */
    private fun getImageDialogView(context: Activity, @StringRes resText: Int, @DrawableRes resImage: Int): View {
        return getImageDialogView(context, context.getString(resText), resImage)
    }

    private fun getImageDialogView(context: Activity, text: String, @DrawableRes resImage: Int): View {
        val v = context.layoutInflater.inflate(R.layout.rating_dialog_image, null)
        v.findViewById<TextView>(R.id.rating_text).text = text
        v.findViewById<ImageView>(R.id.rating_image).setImageResource(resImage)
        return v
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the viewer. If no app can open the
     * URI, the error is logged, and a toast appears only when the context is an Activity.
     */
    private fun url(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(RATING_LOG_TAG, "Error", e)
            if (context is Activity) Toast.makeText(context, "Cannot open $url", Toast.LENGTH_LONG).show()
        }
    }

    private fun market(context: Context, packageName: String) {
        url(context, "${PLAY_STORE_PREFIX}$packageName")
    }

    private fun sendTo(context: Context, email: String, subject: String, body: String) {
        context.startActivity(getSendToIntent(context, email, subject, body))
    }

    /**
     * The subject and body go both into the encoded mailto URI and into extras. The intent is
     * wrapped in a chooser titled with the feedback string.
     */
    private fun getSendToIntent(context: Context, email: String, subject: String, body: String): Intent {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email + "?&subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        return Intent.createChooser(intent, context.getString(R.string.feedback))
    }


    /**
     * "Yes" leads to a second dialog: rate opens the store and sets the done flag, later stores
     * now, and never sets the never flag. "No" stores the dislike delay before the feedback dialog
     * opens, so the delay holds even if feedback is declined. Cancel stores the cancel delay.
     */
    private fun showRatingDialog() {
        MaterialAlertDialogBuilder(context)
                .setView(getImageDialogView(context, R.string.rate_text, R.drawable.lovedroid))
                .setPositiveButton(R.string.yes) { _, _ ->
                    MaterialAlertDialogBuilder(context)
                            .setView(getImageDialogView(context, R.string.rate_text_2, R.drawable.ratedroid))
                            .setPositiveButton(R.string.rate) { _, _ ->
                                val appPackageName = context.packageName // getPackageName() from Context or Activity object
                                market(context, appPackageName)
                                setRateDone()
                            }
                            .setNegativeButton(R.string.later) { _, _ -> setRateLater() }
                            .setNeutralButton(R.string.never) { _, _ -> setRateNever() }
                            .show()
                }
                .setNegativeButton(R.string.no) { _, _ ->
                    setRateLaterDislike()
                    MaterialAlertDialogBuilder(context)
                            .setView(getImageDialogView(context, R.string.improvement_feedback, R.drawable.feedbackdroid))
                            .setPositiveButton(R.string.yes) { _, _ ->
                                val email = SUPPORT_EMAIL
                                // The subject carries the app name, version name and code, SDK
                                // level, manufacturer and model.
                                val subject = context.getString(R.string.app_name) + " " + context.getString(R.string.feedback) + " - " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ") " + Build.VERSION.SDK_INT + " " + Build.MANUFACTURER + " " + Build.MODEL
                                val body = context.getString(R.string.improvement_feedback)
                                sendTo(context, email, subject, body.trimIndent())
                            }
                            .setNegativeButton(R.string.no) { _, _ -> }
                            .show()
                }
                .setNeutralButton(R.string.cancel) { _, _ -> setRateLaterCancel() }
                .show()
    }


    /**
     * Writes the current time only while the -1 sentinel shows no stored value, so the first time
     * recorded stays.
     */
    fun setInstallTime(context: Context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_INSTALL_TIME, -1) == -1L) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_INSTALL_TIME, System.currentTimeMillis()).apply()
        }
    }

    /**
     * A missing value defaults to now, so elapsed time counts as zero.
     */
    private fun getInstallTime(context: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_INSTALL_TIME, System.currentTimeMillis())
    }

    private fun getRatingShown(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_RATING_SHOWN, 0)
    }

    private fun setRatingShown(context: Context, times: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_RATING_SHOWN, times).apply()
    }

    /**
     * Counts whole weeks since install and returns true once per new week. For example, 15 days
     * gives weeks = 2; with 1 stored it stores 2 and returns true. A missing install time defaults to
     * now, so weeks = 0 and the result is false.
     */
    private fun isTimeToShowRating(context: Context): Boolean {
        val weeks = (System.currentTimeMillis() - getInstallTime(context)) / TimeUnit.DAYS.toMillis(7)
        if (weeks > getRatingShown(context)) {
            setRatingShown(context, weeks.toInt())
            return true
        }
        return false
    }

    /**
     * Works as a one-shot flag per suffix. The first call stores "S" and returns true, and every
     * later call returns false. For example, the key for PREF_FIRST_USE is "show_first_use".
     */
    private fun show(suffix: String): Boolean {
        val key = getShownKey(suffix)
        if (getPrefString(key, null) == null) {
            save(key, "S")
            return true
        } else {
            return false
        }
    }

    /**
     * -1 means no install time is recorded. isInstallTime treats that as not yet old enough.
     */
    private fun getInstallTime(): Long {
        return getPrefLong(PREF_INSTALL_TIME, -1)
    }

    private fun setInstallTime(ts: Long) {
        if (getInstallTime() == -1L) {
            save(PREF_INSTALL_TIME, ts)
        }
    }

    private fun isRateNever(): Boolean {
        return getPrefBoolean(PREF_RATE_NEVER, false)
    }

    private fun getRateLater(): Long {
        return getPrefLong(PREF_RATE_LATER, -1)
    }

    private fun setRateLater(ts: Long) {
        save(PREF_RATE_LATER, ts)
    }

    /**
     * -1 means no postponement is stored. A future value from dislike or cancel makes the
     * difference negative, so this stays false until that offset plus 148 hours has passed.
     */
    private fun isTimeToRateAgain(): Boolean {
        return getRateLater() == -1L || System.currentTimeMillis() - getRateLater() > TIME_TO_RATE_AGAIN
    }

    private fun isRateDone(): Boolean {
        return getPrefBoolean(PREF_RATE_DONE, false)
    }

    private fun setRateLaterPlayStore() {
        setRateLaterPlayStore(System.currentTimeMillis())
    }

    private fun setRateLaterPlayStore(ts: Long) {
        save(PREF_RATE_LATER_PS, ts)
    }

    private fun getRateLaterPlayStore(): Long {
        return getPrefLong(PREF_RATE_LATER_PS, -1)
    }

    private fun setRateLaterCancel() {
        save(PREF_RATE_LATER, System.currentTimeMillis() + TIME_TO_RATE_AGAIN_WHEN_CANCEL)
    }

    /**
     * Needs both more than 7 days since install and at least 7 days since the last Play flow was
     * recorded.
     */
    private fun shouldAskForRatingPlayStore(): Boolean {
        return isTimeToRateAgainPlayStore() && isInstallTime(7)
    }

    /**
     * -1 means the Play flow has never been recorded as launched.
     */
    private fun isTimeToRateAgainPlayStore(): Boolean {
        return getRateLaterPlayStore() == -1L || System.currentTimeMillis() - getRateLaterPlayStore() > TimeUnit.DAYS.toMillis(7)
    }

    private fun setRateNever() {
        save(PREF_RATE_NEVER, true)
    }

    private fun setRateDone() {
        save(PREF_RATE_DONE, true)
    }

    private fun setRateLater() {
        setRateLater(System.currentTimeMillis())
    }

    private fun setRateLaterDislike() {
        setRateLater(System.currentTimeMillis() + TIME_TO_RATE_AGAIN_WHEN_DISLIKE)
    }

    /**
     * Strictly greater than days × 86,400,000 ms. For days = 3 that is 259,200,000 ms, so at
     * exactly three days this is still false.
     */
    private fun isInstallTime(days: Int): Boolean {
        Log.i(RATING_LOG_TAG, "Rate installTime() ${getInstallTime()}")
        if (getInstallTime() == -1L) return false
        return System.currentTimeMillis() - getInstallTime() > 86400000L * days
    }

    /**
     * All five conditions must hold: first use is recorded, the postponement has expired, never
     * and done are unset, and more than 3 days have passed since install. The log line omits the
     * done flag.
     */
    private fun shouldAskForRating(): Boolean {
        Log.i(RATING_LOG_TAG, "Rate shouldAskForRating() ${getPrefString(getShownKey(PREF_FIRST_USE), null) != null} ${isTimeToRateAgain()} ${!isRateNever()} ${isInstallTime(3)}")
        return getPrefString(getShownKey(PREF_FIRST_USE), null) != null && isTimeToRateAgain() && !isRateNever() && !isRateDone() && isInstallTime(3)
    }

    private fun getShownKey(key: String): String {
        return PREF_SHOW + "_" + key
    }

    /**
     * apply() writes asynchronously, but SharedPreferences updates its in-memory copy at once. A
     * read right after a save therefore sees the new value.
     */
    private fun save(key: String, value: Int) {
        val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt(key, value)
        editor.apply()
    }

    private fun save(key: String, value: Long) {
        val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putLong(key, value)
        editor.apply()
    }

    private fun save(key: String, value: String) {
        val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(key, value)
        editor.apply()
    }

    private fun getPrefBoolean(key: String, defaultValue: Boolean): Boolean {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)
    }

    private fun save(key: String, value: Boolean) {
        val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    private fun getPrefInt(key: String, defaultValue: Int): Int {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue)
    }

    private fun getPrefLong(key: String, defaultValue: Long): Long {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue)
    }

    /**
     * Reads a value stored as a string and parses it. The default is passed in string form, so a
     * missing key parses back to the default, and text that is not numeric also falls back to it.
     */
    private fun getPrefStringLong(key: String, defaultValue: Long): Long {
        val value = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + defaultValue) ?: "" + defaultValue
        return try {
            value.toLong()
        } catch (e: NumberFormatException) {
            defaultValue
        }
    }

    private fun getPrefFloat(key: String, defaultValue: Float): Float {
        val value = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + defaultValue) ?: "" + defaultValue
        return try {
            value.toFloat()
        } catch (e: NumberFormatException) {
            defaultValue
        }
    }

    /**
     * A null default becomes the text "null", which fails to parse, so a missing key returns null.
     */
    private fun getPrefDouble(key: String, defaultValue: Double?): Double? {
        val value = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + defaultValue) ?: "" + defaultValue
        return try {
            value.toDouble()
        } catch (e: NumberFormatException) {
            defaultValue
        }
    }

    /**
     * The elvis only guards against the platform returning null, and then gives the same default.
     */
    private fun getPrefString(key: String, defaultValue: String?): String? {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue) ?: defaultValue
    }

    companion object {
        /**
         * Shared by every Rating instance in the process, and starts at -1.
         */
        var CREATE_TIME = -1L
    }

}
