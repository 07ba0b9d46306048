/*
 * Draws a back-arrow icon button that keeps no state and calls the caller's onBack lambda on each
 * tap.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun BbDetailBackButton(onBack: () -> Unit) {
    // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
    IconButton(
        onClick = onBack,
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
    )
}
