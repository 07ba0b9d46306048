package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.feedbackTime
import cn.telnonor.app.data.getTr
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine
import cn.telnonor.app.ui.theme.bbRed

import kotlinx.coroutines.launch

/** 反馈对话页（feedback/thread/{id}）：原帖、往来消息，打开即标记已读，底部可以接着追问。 */
@Composable
fun FeedbackThreadRoute(store: AppStore, navController: NavHostController) {
    // Read once: while this page animates out, the current entry is already the page below.
    val id = remember { navController.currentBackStackEntry?.arguments?.getString("id")?.toIntOrNull() }
    val threads by store.feedback.threads.collectAsState()
    val thread = threads.firstOrNull { it.id == id }
    val draft = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Marks the thread read on opening, and again when a new reply arrives while it is open.
    LaunchedEffect(id, thread?.unread) {
        if (id != null && (thread?.unread ?: 0) > 0) store.markFeedbackRead(id)
    }

    BbDetailScaffold(title = getTr("反馈对话"), onBack = { navController.popBackStack() }) { inner ->
        if (thread == null) {
            Text(getTr("找不到这条反馈"), color = bbInk2, fontSize = 14.sp, modifier = Modifier.padding(inner).padding(24.dp))
        } else {
            Column(Modifier.fillMaxSize().padding(inner)) {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item { FeedbackThreadOriginal(thread) }
                    items(thread.messages.size) { FeedbackMessageItem(thread.messages, it) }
                    // 已处理 / 还在等团队回复 的提示
                    val hint = when {
                        thread.status == "closed" -> "这条反馈已处理完。还有问题可以直接接着说。"
                        !thread.hasTeamReply -> "已经收到了，我们看过后会在这里回复你。"
                        else -> null
                    }
                    if (hint != null) item { Text(getTr(hint), color = bbInk2, fontSize = 13.sp) }
                }
                error.value?.let { Text(it, color = bbRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                        placeholder = { Text(getTr("接着说点什么…")) },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = bbGreen,
                            cursorColor = bbGreen,
                            unfocusedBorderColor = bbLine,
                        ),
                    )
                    Button(
                        enabled = !busy.value && draft.value.isNotBlank(),
                        onClick = {
                            busy.value = true
                            error.value = null
                            scope.launch { submitFollowUp(store, thread.id, draft, error, busy) }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = bbGreen),
                    ) { FeedbackSendButtonLabel(busy) }
                }
            }
        }
    }
}

/** 对话气泡：团队在左（白底，署名省钱搭子团队），我在右（绿底）；下方是时间和附图数。 */
@Composable
fun FeedbackBubble(body: String, isTeam: Boolean, createdAt: Double, imageCount: Int = 0) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isTeam) Alignment.Start else Alignment.End) {
        if (isTeam) Text(getTr("省钱搭子团队"), color = bbGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(
            text = body,
            color = if (isTeam) bbInk else Color.White,
            modifier = Modifier
                .padding(top = 4.dp)
                .background(if (isTeam) Color.White else bbGreen, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
        val images = if (imageCount > 0) " · " + String.format(getTr("附 %d 张截图"), imageCount) else ""
        Text(feedbackTime(createdAt) + images, color = bbInk2, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
