package cn.telnonor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.BBLang
import cn.telnonor.app.data.BlitzRival
import cn.telnonor.app.data.getBlitzTr
import cn.telnonor.app.ui.components.DuoButton
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import kotlin.math.ceil

// Read and write helpers for a boolean flag held by the game screen.
private fun readGameScreenFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeGameScreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun BlitzFooter(text: String, tag: String, onClick: () -> Unit) {
    // Callers pass the tag so tests can find each footer button.
    DuoButton(onClick, Modifier.fillMaxWidth().padding(16.dp).testTag(tag)) {
        Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun BlitzLobby(model: BlitzViewModel, modifier: Modifier) {
    // Scroll comes before padding, so the 24dp inset scrolls with the content. CenterVertically
    // centres the cards when they fit the screen.
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(getBlitzTr("本 局 对 手"), color = bbInk2, fontSize = 12.sp, letterSpacing = 3.sp)
        // Rounds up and floors at 1, so the lobby never shows 0: 0.2 shows 1, 2.3 shows 3, and 0
        // or a negative value shows 1.
        Text(ceil(model.remaining).toInt().coerceAtLeast(1).toString(), color = bbGreen, fontSize = 72.sp, fontWeight = FontWeight.Bold)
        BlitzRival.all.forEach { r ->
            Row(Modifier.fillMaxWidth().bbCard().padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(r.emoji, fontSize = 28.sp)
                Column(Modifier.padding(start = 14.dp)) {
                    // Falls back to the untranslated name and style whenever English is not the
                    // active language.
                    Text(if (BBLang.isEN()) r.nameEN else r.name, color = bbInk, fontWeight = FontWeight.Bold)
                    Text(if (BBLang.isEN()) r.styleEN else r.style, color = bbInk2, fontSize = 12.sp)
                }
            }
        }
        // The ghost line appears only when the round holds ghost data. An empty ghost hides it.
        if (model.round.ghost.isNotEmpty()) {
            Text("👻 ${getBlitzTr("上次的你")}", color = bbInk2)
        }
    }
}
