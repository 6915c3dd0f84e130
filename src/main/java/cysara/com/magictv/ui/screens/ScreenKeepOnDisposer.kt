/*
 * Compose disposal result that undoes the keep-screen-on flag and the forced orientation on an
 * activity when the effect leaves composition.
 */
package cysara.com.magictv.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ScreenKeepOnDisposer(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window turns both calls into no-ops.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
