/*
 * Shows the air quality of the current place stored in Settings, and refreshes it on demand. A
 * refresh can come from a swipe, a "refresh" intent extra, a granted location permission or a
 * missing stored place. It runs PlaceService.updateCurrentPlace on the IO dispatcher and then
 * redraws with updateUi on the main thread, so the stored preferences are the only link between
 * fetching and display. On each resume a chain of dialogs asks in turn for location, background
 * location and notification permission, and when the chain runs to its end it calls
 * rating.onStart(). The options menu opens store, mail and donation pages and toggles
 * notifications, rescheduling the update job afterwards.
 */
package com.fenvalix.air

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.curioustechizen.ago.RelativeTimeTextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenvalix.air.context.Settings
import com.fenvalix.air.domain.INDEX_IC
import com.fenvalix.air.domain.INDEX_TXT
import com.fenvalix.air.domain.Pollution
import com.fenvalix.air.domain.PollutionAdapter
import com.fenvalix.air.service.PlaceService
import com.fenvalix.air.service.Rating
import com.fenvalix.air.service.UpdateJobService
import com.fenvalix.air.util.ResourceUtil
import com.fenvalix.air.widget.Widget
import com.fenvalix.common.logging.Logger
import com.fenvalix.common.util.PermissionCompat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val LOG_TAG = "AIRRIA"

/**
 * Because the class is a CoroutineScope by MainScope, launch here starts coroutines on the main
 * dispatcher, and code after a withContext block resumes on the main thread.
 */
class PlaceActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, CoroutineScope by MainScope() {

    var adapter: PollutionAdapter? = null

    /**
     * Assigned at the end of onCreate; onResume, which runs after onCreate, reaches it only
     * through null-safe calls.
     */
    private var rating: Rating? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode follows the system setting only on Android O and later, and it is set before
        // super.onCreate, ahead of any view being inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_place)

        Log.e(LOG_TAG, "setContentView()")

        Widget.update(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""

        Logger.initialize(this, LOG_TAG, 100, 1)

        Log.i(LOG_TAG, "onCreate()")

        // Draws the last stored place right away, so the screen is filled even when no network
        // update is started below.
        updateUi()

        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_main)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_main)

        Log.i(LOG_TAG, "schedule job")
        // Scheduling happens on every creation of this screen, not only when the notifications
        // setting changes.
        UpdateJobService.schedule(this)

        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener(this)

        val intent = getIntent()
        // Refreshes at once when launched with a "refresh" extra or when notifications are off.
        // With notifications on and no extra, the stored data stays until a swipe, a permission
        // grant or onResume finding no stored place calls updateService.
        if ((intent != null && intent.hasExtra("refresh")) || !Settings(this).isNotifications) {
            onRefresh()
        }

        rating = Rating(this).apply { onCreate() }
    }

    override fun onRefresh() {
        Log.i(LOG_TAG, "onRefresh")
        updateService()
    }

    /**
     * Shows the spinner, fetches on the IO dispatcher and then redraws on the main thread.
     * updateUi turns the spinner off at its end, so these steps must stay paired in this order.
     */
    fun updateService() {
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = true
        Log.i(LOG_TAG, "Update service launch MAIN=${Thread.currentThread() == Looper.getMainLooper().getThread()}")
        launch {
            withContext(Dispatchers.IO) {
                Log.i(LOG_TAG, "Update service IO MAIN=${Thread.currentThread() == Looper.getMainLooper().getThread()}")
                // Runs off the main thread and returns nothing; updateUi afterwards reads whatever
                // Settings.placeCurrent then holds.
                PlaceService().updateCurrentPlace(this@PlaceActivity)
            }
            // The view changes in updateUi need the main thread, hence the switch back before
            // calling it.
            withContext(Dispatchers.Main) {
                Log.i(LOG_TAG, "Update MAIN MAIN=${Thread.currentThread() == Looper.getMainLooper().getThread()}")
                updateUi()
            }
        }
    }

    /**
     * Multiplies by the display density and rounds half up by adding 0.5 before truncation; for
     * example, 10 at density 2.75 gives 27.5 + 0.5 = 28.
     */
    fun getDip(context: Context, pixel: Int): Int {
        val scale = context.resources.displayMetrics.density
        return (pixel * scale + 0.5f).toInt()
    }

    /**
     * Rebuilds the whole screen from Settings.placeCurrent, with one branch for a stored place and
     * one for none. It can run many times, so listeners and child rows are reset rather than added
     * to.
     */
    fun updateUi() {
        Log.i(LOG_TAG, "Update UI")

        val place = Settings(this).placeCurrent
        findViewById<View>(R.id.powered).setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://aqicn.org")))
            } catch (e: ActivityNotFoundException) {
                Log.e(LOG_TAG, "Error", e)
            }
        }

        val tv = findViewById<TextView>(R.id.place)

        if (place != null) {
            // The major index picks a drawable named "logo" plus the index, so index 3 looks up
            // "logo3". The plain logo is set first, so it stays if that lookup throws.
            val major = place.getMajorIndex(this)

            findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.logo)

            try {
                findViewById<ImageView>(R.id.logo).setImageResource(ResourceUtil.getResourceByName(this, "drawable", "logo$major"))
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Error", e)
            }



            findViewById<ImageView>(R.id.image).setImageResource(place.getIconBig(this))
            findViewById<ImageView>(R.id.header).setImageResource(place.getHeader(this))
            tv.text = place.name
            val url = place.url

            // The place name becomes a link only when the stored url starts with "http"; otherwise
            // no click listener is set on it here.
            if (url != null && url.startsWith("http")) {
                tv.setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                    }
                }
            }

            findViewById<TextView>(R.id.index_w).text = getString(place.getMajorIndexTextRes(this))
            // This empty listener replaces the one the no-data branch sets, so once data arrives a
            // tap no longer opens the site.
            findViewById<TextView>(R.id.index_w).setOnClickListener { }

            findViewById<TextView>(R.id.index_w).setTextColor(place.getColor(this))

            findViewById<RelativeTimeTextView>(R.id.timestamp).setReferenceTime(place.ts)

            val list = place.getSortedPollutions()

            // Cleared first so repeated updates do not stack duplicate rows; the rows then follow
            // the order of getSortedPollutions.
            findViewById<ViewGroup>(R.id.pollutants_placeholder).removeAllViews()
            for (p in list) {
                val pollutant = LayoutInflater.from(this).inflate(R.layout.pollutant, null, false)
                // The pollutant's index for its value selects the icon from INDEX_IC, the same
                // lookup the dialog uses for its icon.
                pollutant.findViewById<TextView>(R.id.pollutant).setCompoundDrawablesWithIntrinsicBounds(INDEX_IC[p.pollutant.getIndex(p.value)], 0, 0, 0)
                pollutant.findViewById<TextView>(R.id.pollutant).text = p.pollutant.humanName
                pollutant.findViewById<TextView>(R.id.value).text = "${p.value}"
                pollutant.setOnClickListener {
                    showPollutantDialog(p)
                }
                findViewById<ViewGroup>(R.id.pollutants_placeholder).addView(pollutant)
            }

        } else {
            // Lets the longer no-data summary wrap over many lines in the place field.
            findViewById<TextView>(R.id.place).maxLines = 30

            findViewById<TextView>(R.id.index_w).setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://aqicn.org")))
            }
            findViewById<TextView>(R.id.index_w).text = resources.getText(R.string.no_data)
            findViewById<TextView>(R.id.index_w).setTextColor(ContextCompat.getColor(this, R.color.tertiary))
            findViewById<TextView>(R.id.place).text = resources.getText(R.string.no_data_summary)
            findViewById<ViewGroup>(R.id.pollutants_placeholder).removeAllViews()
            // With no data, the relative time is anchored to the current moment.
            findViewById<RelativeTimeTextView>(R.id.timestamp).setReferenceTime(System.currentTimeMillis())
            findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_s1_big)
            findViewById<ImageView>(R.id.header).setImageResource(R.drawable.header_1)
        }

        Log.i(LOG_TAG, "Update UI AFTER")
        // Both branches reach this line, so the spinner started by updateService stops once
        // redrawing finishes.
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false;
    }

     /**
      * Builds a dialog with the pollutant's current rating in the title and a list of the value
      * range for each rating. Any exception, such as a missing resource, ends the method without
      * showing anything.
      */
     fun showPollutantDialog(p: Pollution) {
        try {
            val dialog = MaterialAlertDialogBuilder(this)
            dialog.setTitle(p.pollutant.humanName + " - " + resources.getString(INDEX_TXT[p.pollutant.getIndex(p.value)]))

            // Holds one label per bound in indexArray, filled in order by the loop below.
            val ranges = Array(p.pollutant.indexArray.size, { i -> "" })
            var last = 0
            var index = 0
            dialog.setIcon(INDEX_IC[p.pollutant.getIndex(p.value)])
            // each range runs from the previous bound to the current one, open-ended from 9999 up
            p.pollutant.indexArray.forEach {
                // For bounds 50, 100, 150, 9999 the labels become "0 - 50", "50 - 100", "100 -
                // 150" and "150 - ∞".
                ranges[index++] = "${last} - ${if (it < 9999) it else "∞"}"
                last = it
            }
            val rangeAdapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, ranges) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses the recycled row when one is given. Row i is labelled with
                    // INDEX_TXT[i + 1], so the first range gets the text at index 1.
                    val v = convertView ?: this@PlaceActivity.getLayoutInflater().inflate(R.layout.pollutant_range, null)
                    v.findViewById<TextView>(R.id.rank).setText(this@PlaceActivity.resources.getString(INDEX_TXT[position + 1]))
                    v.findViewById<TextView>(R.id.range).setText(ranges[position])
                    return v
                }
            }

            val view = layoutInflater.inflate(R.layout.dialog_pullutant, null)
            // The explanation text is the string resource named after the pollutant's name in
            // lower case.
            view.findViewById<TextView>(R.id.message).setText(ResourceUtil.getResourceByName(this, "string", p.pollutant.name.lowercase(Locale.getDefault())))
            view.findViewById<ListView>(R.id.items).setAdapter(rangeAdapter)

            dialog.setView(view)

            dialog.setPositiveButton(android.R.string.ok, null)

            dialog.show()
        } catch (e: Exception) {
        }

    }

    /**
     * Receives the result of the fine-location request made from onResume with request code 1. The
     * code is not checked, and only the first result decides whether to refresh.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.i(LOG_TAG, "onRequestPermissionResult ")
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(LOG_TAG, "onRequestPermissionResult GRANTED")
            updateService()
        }
    }

    override fun onResume() {
        super.onResume()

        Log.i(LOG_TAG, "onResume")

        // True only when neither fine nor coarse location is granted.
        val requestPermission =
            !PermissionCompat.isPermissionGranted(this, ACCESS_FINE_LOCATION) && !PermissionCompat.isPermissionGranted(this, ACCESS_COARSE_LOCATION)

        if (requestPermission) {
            // This dialog reappears on every resume until location is granted or "never" is
            // picked. "No" only closes it, and the rating step is not reached on this path.
            if (!Settings(this).isLocationNever) {
                Log.i(LOG_TAG, "need LOCATION FINE")
                MaterialAlertDialogBuilder(this).setTitle(R.string.location_title)
                        .setMessage(R.string.location_summary)
                        .setPositiveButton(R.string.yes) { dialog, which -> PermissionCompat.requestPermission(this@PlaceActivity, ACCESS_FINE_LOCATION, 1) }
                        .setNegativeButton(R.string.no) { dialog, which ->
                            // Do nothing
                        }
                        .setNeutralButton(R.string.never) { dialog, which ->
                            Settings(this@PlaceActivity).setLocationNever()
                        }
                        .show()
            } else {
                // Location is missing but was declined for good, so the chain skips straight to
                // the rating step.
                rating?.onStart()
            }
        } else {
            Log.i(LOG_TAG, "LOCATION granted")

            // With location granted but no place stored yet, this fetches at once instead of
            // waiting for a swipe.
            if (Settings(this).placeCurrent == null) {
                updateService()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Asked on Android R and later, only while notifications are on, background
                // location is not granted and "never" was not picked. "Yes" goes through the
                // launcher, "no" skips to the notification step, and "never" only stores the flag,
                // which ends the chain for this resume.
                if (!Settings(this).isBackgroundLocationNever && Settings(this).isNotifications && !PermissionCompat.isPermissionGranted(this, ACCESS_BACKGROUND_LOCATION)) {
                    Log.i(LOG_TAG, "need LOCATION BACKGROUND")

                    MaterialAlertDialogBuilder(this).setTitle(R.string.background_location_title)
                            .setMessage(R.string.background_location_summary)
                            .setPositiveButton(R.string.yes) { dialog, which ->
                                requestLocationPermissionLauncher.launch(ACCESS_BACKGROUND_LOCATION)
                            }
                            .setNegativeButton(R.string.no) { dialog, which ->
                                askNotificationPermission()
                            }
                            .setNeutralButton(R.string.never) { dialog, which ->
                                Settings(this@PlaceActivity).setBackgroundLocationNever()
                            }
                            .show()

                    } else {
                        // Nothing is left to ask about background location, so the chain ends with
                        // the rating here.
                        rating?.onStart()
                    }
                } else {
                    // Below Android R there is no background-location step, so the chain ends
                    // here.
                    rating?.onStart()
                }
            }

    }

    /**
     * Registered as a property initializer, that is, during construction, which meets the Activity
     * Result API rule that registration happen before the activity is started.
     */
    private val requestLocationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Log.i(LOG_TAG, "LOCATION granted")
            } else {
                Log.i(LOG_TAG, "LOCATION NOT granted")
            }
            // Whatever the answer, the chain moves on to the notification permission.
            askNotificationPermission()
        }

    private val requestNotificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Log.i(LOG_TAG, "POST_NOTIFICATIONS granted")
            } else {
                Log.i(LOG_TAG, "POST_NOTIFICATIONS NOT granted")
            }
            // The rating step follows whether or not notifications were allowed.
            rating?.onStart()
        }

    private fun askNotificationPermission() {
        Log.i(LOG_TAG, "need NOTIFICATION permission")
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Below that,
        // or when it is already granted, the chain goes straight to the rating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionCompat.isPermissionGranted(this, POST_NOTIFICATIONS)) {
            requestNotificationPermission.launch(POST_NOTIFICATIONS)
        } else {
                rating?.onStart()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // The check mark mirrors the stored setting, which defaults to on.
        menu.findItem(R.id.notifications).isChecked = Settings(this).isNotifications
        Log.i(LOG_TAG, "Setting notifications " + Settings(this).isNotifications)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.rate -> {
                try {
                    // Opens this package's store page through the market scheme; if no app handles
                    // it, the error is only logged.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Error", e)
                }

                return true
            }
            R.id.feedback -> {
                val intent = Intent(Intent.ACTION_SEND)
                // The message/rfc822 type narrows the chooser to mail apps, and the subject is the
                // app name followed by the feedback label.
                intent.type = "message/rfc822"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.feedback))
                startActivity(Intent.createChooser(intent, getString(R.string.feedback)))
                return true
            }
            R.id.donate -> {
                MaterialAlertDialogBuilder(this).setMessage(getString(R.string.donate_message))
                        .setPositiveButton(R.string.donate) { dialog, which ->
                            try {
                                // If no app can open the page, the exception is dropped without
                                // notice.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")))
                            } catch (e: Exception) {
                            }
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, which -> }
                        .show()
                return true
            }
            R.id.notifications -> {
                // The new state is saved before UpdateJobService.schedule runs, so any Settings
                // read during scheduling already sees it.
                item.isChecked = !item.isChecked
                Log.i(LOG_TAG, "Notifications checked " + item.isChecked)
                Settings(this).setNotifications(item.isChecked)
                UpdateJobService.schedule(this)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

}
