/*
 * Removes a scrim drawable from the decor view's overlay when the owning DisposableEffect is
 * disposed.
 */
package cn.telnonor.app.ui.screens

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class ScrimDisposable(
    private val decor: View,
    private val scrim: ColorDrawable
) : DisposableEffectResult {
    override fun dispose() = decor.overlay.remove(scrim)
}
