/*
 * Each method is a static, stateless pass-through that makes one platform or view call, such as a
 * constructor or a method on the view it is given, and returns any result unchanged. Nothing is
 * shared between calls, so they may run in any order. None of them checks the API level, so
 * callers must guard each call themselves.
 */
package kotlin.io.path

import android.app.NotificationChannel
import android.content.Context
import android.content.res.TypedArray
import android.content.res.loader.ResourcesLoader
import android.util.AttributeSet
import android.view.ViewStructure
import android.view.autofill.AutofillId

import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.textfield.TextInputLayout

import dalvik.system.DelegateLastClassLoader

import java.nio.file.FileSystemException

// Outlined calls to platform APIs that are only present on newer API levels.
object `LinkFollowing$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(channelId: String?, channelName: CharSequence?, importance: Int): NotificationChannel {
        // The channel takes effect only after it is registered with
        // NotificationManager.createNotificationChannel.
        return NotificationChannel(channelId, channelName, importance)
    }

    @JvmStatic
    fun m(): ResourcesLoader {
        return ResourcesLoader()
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout): AutofillId? {
        return textInputLayout.getAutofillId()
    }

    @JvmStatic
    fun m(dexPath: String?, parent: ClassLoader?): DelegateLastClassLoader {
        // This loader searches dexPath before asking the parent, which reverses the usual
        // parent-first order.
        return DelegateLastClassLoader(dexPath, parent)
    }

    @JvmStatic
    fun m(reason: String?): FileSystemException {
        // The only argument is the file the exception names, so getMessage reports just that
        // string.
        return FileSystemException(reason)
    }

    @JvmStatic
    fun m_2() {
    }

    @JvmStatic
    fun m(
        viewPager2: ViewPager2,
        context: Context,
        attrs: IntArray?,
        attrsFromXml: AttributeSet?,
        attrsFromThemeAndStyleAttr: TypedArray?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        // The six arguments go through in the same order.
        viewPager2.saveAttributeDataForStyleable(
            context,
            attrs,
            attrsFromXml,
            attrsFromThemeAndStyleAttr,
            defStyleAttr,
            defStyleRes
        )
    }

    @JvmStatic
    fun m(appBarLayout: AppBarLayout, keyboardNavigationCluster: Boolean) {
        appBarLayout.setKeyboardNavigationCluster(keyboardNavigationCluster)
    }

    @JvmStatic
    fun m(navigationBarItemView: NavigationBarItemView, enable: Boolean) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(enable)
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout, structure: ViewStructure?, flags: Int) {
        // The view fills the given structure for autofill, and flags comes from the framework's
        // autofill request.
        textInputLayout.onProvideAutofillStructure(structure, flags)
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$1`(textInputLayout: TextInputLayout, structure: ViewStructure?, flags: Int) {
        textInputLayout.onProvideAutofillVirtualStructure(structure, flags)
    }

    @JvmStatic
    fun `m$2`() {
    }
}
