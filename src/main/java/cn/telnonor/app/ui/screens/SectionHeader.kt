/*
 * Draws one header row: a letter-spaced grey title that takes all free width, with an optional
 * green link at the right end.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk2

/**
 * 区块标题：左边是标题，右边是可选的小链接（如「全部故事」）。
 * The link shows only when linkText is given and is tappable only when onAllClick is given too.
 */
@Composable
fun SectionHeader(title: String, linkText: String? = null, onAllClick: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the link does not use. This pushes the link to
        // the right edge, and a long title wraps rather than squeezing it.
        Text(
            title,
            color = bbInk2,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.sp,
            modifier = Modifier.weight(1f),
        )
        // A null linkText draws nothing even when onAllClick is set.
        if (linkText != null) {
            Text(
                linkText,
                color = bbGreen,
                fontSize = 12.sp,
                modifier = if (onAllClick != null) Modifier.clickable { onAllClick() } else Modifier,
            )
        }
    }
}
