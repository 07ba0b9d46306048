/*
 * Shows a dialog that offers a store rating or a feedback page, and two ways to turn on a daily
 * story reminder: a settings toggle row and a one-time inline offer. Both reminder surfaces share
 * reminderRequest. On Android 13 and later, when DailyReminder.permitted is false, it launches the
 * system notification-permission request; otherwise it arms the reminder directly through
 * enableReminder. AppStore holds the reminder preference, and DailyReminder records whether the
 * offer has already been shown. Every visible string passes through getTr.
 */
package cn.telnonor.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.DailyReminder
import cn.telnonor.app.data.getTr
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.theme.bbForest
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine
import cn.telnonor.app.ui.theme.bbSurface

/**
 * Engagement surfaces: the “rate us / share feedback” dialog, and a daily
 * story reminder — a toggle row plus a one-time, user-dismissible offer.
 * Notifications need the Android 13+ POST_NOTIFICATIONS runtime grant,
 * requested only when the user enables the reminder.
 */

/** Open the store listing page; if that fails, show a toast. */
fun openStoreRating(context: Context) {
    // startActivity throws when nothing can handle the VIEW intent. Catching Throwable turns that
    // case, or any other failure, into a short toast instead of a crash.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://store-listing.example/android/"))
        )
    } catch (_: Throwable) {
        Toast.makeText(context, getTr("暂时无法打开链接"), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Only forwards clicks. Rate and feedback do not close the dialog, so the caller must hide it. A
 * back press or outside tap calls onDismiss, as does the "later" button.
 */
@Composable
fun EngagementDialog(onRate: () -> Unit, onFeedback: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = bbSurface,
        title = { Text(getTr("记账助手好用吗？"), color = bbInk, fontSize = 18.sp) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    getTr("已经一起待了三分钟，愿意分享一下使用感受吗？"),
                )
                TextButton(onClick = onRate) {
                    Text(getTr("⭐ 去应用商店给个评分"), color = bbForest)
                }
                TextButton(onClick = onFeedback) {
                    Text(getTr("💬 打开问题反馈页"), color = bbForest)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(getTr("稍后再说"), color = bbInk2) } },
    )
}

/**
 * Asks for the POST_NOTIFICATIONS grant when needed, then arms the
 * reminder. A denied grant leaves the pref off and says so.
 */
@Composable
private fun reminderRequest(store: AppStore): () -> Unit {
    val context = LocalContext.current
    // The callback runs after the system permission dialog returns. On denial it explicitly writes
    // false, so the preference is left off.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) enableReminder(store, context)
        else {
            store.setReminderEnabled(false)
            Toast.makeText(context, getTr("通知权限已关闭，请到系统设置里允许"), Toast.LENGTH_LONG).show()
        }
    }
    // Keyed remember keeps one lambda across recompositions. Callers invoke reminderRequest
    // outside any condition, so the launcher stays registered and the permission result can still
    // reach its callback after the offer hides.
    return remember(context, launcher, store) {
        {
            // Below Android 13 there is no runtime notification grant, so it goes straight to
            // enableReminder. On 13 and later it asks only when the grant is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !DailyReminder.permitted(context)
            ) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                enableReminder(store, context)
            }
        }
    }
}

private fun enableReminder(store: AppStore, context: Context) {
    // A false return from setReminderEnabled is treated as a failure and gets the same toast as a
    // denied grant.
    if (!store.setReminderEnabled(true)) {
        Toast.makeText(context, getTr("通知权限已关闭，请到系统设置里允许"), Toast.LENGTH_LONG).show()
    }
}

/** Reminder toggle row; switching it on goes through the permission request. */
@Composable
fun ReminderToggleRow(store: AppStore) {
    val requestReminder = reminderRequest(store)
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.NotificationsNone, contentDescription = null, modifier = Modifier.size(20.dp), tint = bbInk2)
        Column(modifier = Modifier.padding(start = 13.dp).weight(1f)) {
            Text(getTr("每日故事提醒"), fontSize = 15.sp, color = bbInk)
            // The subtitle with the reminder time appears only while the reminder is on.
            if (store.reminderEnabled) {
                Text(getTr("每天 20:00"), fontSize = 12.sp, color = bbInk2)
            }
        }
        Switch(
            checked = store.reminderEnabled,
            onCheckedChange = { on -> if (on) requestReminder() else store.setReminderEnabled(false) },
            modifier = Modifier.semantics { contentDescription = getTr("每日故事提醒") },
        )
    }
    HorizontalDivider(color = bbLine)
}

/**
 * One-time inline offer for the daily story reminder. It shows only while it
 * has not been offered before and the reminder is off; either answer hides it.
 */
@Composable
fun StoryReminderOffer(store: AppStore) {
    val context = LocalContext.current
    // Computed once on first composition. For example, not yet offered and reminder off gives
    // true. Later changes to the store do not hide the offer; only the buttons set show to false.
    var show by remember { mutableStateOf(!DailyReminder.offered(context) && !store.reminderEnabled) }
    val requestReminder = reminderRequest(store)
    if (show) {
        // showing the offer spends the one-shot trigger, whatever the answer
        LaunchedEffect(Unit) { DailyReminder.markOffered(context) }
        Column(modifier = Modifier.fillMaxWidth().bbCard(12.dp).padding(14.dp)) {
            Text(getTr("每天提醒我来玩一个故事"), color = bbInk)
            Text(getTr("每天 20:00"), color = bbInk2, fontSize = 12.sp)
            Row {
                // The offer hides at once, before the permission result arrives.
                TextButton(onClick = { requestReminder(); show = false }) {
                    Text(getTr("好呀"), color = bbForest)
                }
                TextButton(onClick = { show = false }) {
                    Text(getTr("不用啦"), color = bbInk2)
                }
            }
        }
    }
}
