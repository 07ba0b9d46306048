/*
 * Shows a chat screen that lists the user's questions and the replies from the store's aiReply
 * call as bubbles, with a text field and a send button below. The conversation lives in a
 * remembered snapshot list, so each appended message recomposes the LazyColumn. A busy flag both
 * adds a progress row and disables sending. A send appends the user message, then a coroutine
 * awaits the reply, appends it, clears busy and scrolls to the end.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.getTr
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine

@Composable
fun AiScreen() {
    // viewModel() returns the same AppStore for the surrounding ViewModelStoreOwner on every
    // recomposition; only its aiReply is used here.
    val store: AppStore = viewModel()
    // Because lang is the key of the msgs remember below, a language switch replaces the whole
    // list, so earlier questions and replies are dropped along with the old greeting.
    val lang = BBLang.current
    // The greeting is rebuilt whenever the language changes
    val msgs = remember(lang) { mutableStateListOf(Msg(false, getTr("我是你的决策复盘搭子，想聊聊哪一笔消费？"))) }
    // Input and busy are remembered without keys, so unlike msgs they keep their values when the
    // language changes.
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bbBg),
    ) {
        Text(
            text = getTr("AI搭子"),
            color = bbInk,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(16.dp),
        )

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows are addressed by index with no key. The shown code only ever appends to msgs,
            // so existing indices stay stable.
            items(msgs.size) { idx ->
                val m = msgs[idx]
                val align = if (m.isUser) Alignment.End else Alignment.Start
                val bg = if (m.isUser) bbGreen else Color.White
                val fg = if (m.isUser) Color.White else bbInk
                Column(Modifier.fillMaxWidth(), horizontalAlignment = align) {
                    Text(
                        text = m.text,
                        color = fg,
                        modifier = Modifier
                            .background(bg, RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    )
                }
            }
            // The spinner row is an extra item after all messages, at index msgs.size, so
            // scrolling to msgs.lastIndex shows the newest message but not necessarily this row.
            if (busy.value) {
                item {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = bbGreen, strokeWidth = 2.dp)
                        Spacer(Modifier.height(6.dp))
                        Text(getTr("思考中…"), color = bbInk2)
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(getTr("例：这笔值吗？")) },
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = bbInk,
                    unfocusedTextColor = bbInk,
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    cursorColor = bbGreen,
                    focusedBorderColor = bbGreen,
                    unfocusedBorderColor = bbLine,
                ),
            )
            // Sending is allowed only when not busy and the trimmed input is non-empty; for input
            // "  hi " the message "hi" is added. The click clears the field and sets busy before
            // any coroutine starts, so a second tap cannot send while a reply is pending. Two
            // coroutines are launched: the later one scrolls at once to the user's new message,
            // and the earlier one waits for the reply.
            IconButton(
                enabled = !busy.value && input.value.trim().isNotEmpty(),
                onClick = {
                    val t = input.value.trim()
                    if (t.isEmpty()) return@IconButton
                    input.value = ""
                    busy.value = true
                    msgs.add(Msg(true, t))
                    scope.launch {
                        // aiReply runs in the composition's coroutine scope, so leaving the screen
                        // cancels it and the reply is never added.
                        val reply = store.aiReply(t)
                        msgs.add(Msg(false, reply))
                        busy.value = false
                        // This scroll runs after the reply is appended, so lastIndex now points at
                        // the reply.
                        listState.animateScrollToItem(msgs.lastIndex)
                    }
                    scope.launch { listState.animateScrollToItem(msgs.lastIndex) }
                },
            ) {
                // The tint repeats the enabled condition, so the icon is grey exactly when the
                // button is disabled.
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = "发送",
                    tint = if (!busy.value && input.value.trim().isNotEmpty()) bbGreen else bbInk2,
                    modifier = Modifier.size(26.dp),
                )
            }
        }
    }
}
