package cn.telnonor.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbInk

/**
 * 二级页面骨架：顶栏为返回按钮加标题，内容拿到 Scaffold 的内边距自行使用。
 */
@Composable
fun BbDetailScaffold(title: String, onBack: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    Scaffold(
        topBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(56.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BbDetailBackButton(onBack)
                Text(title, color = bbInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        },
        containerColor = bbBg,
        content = content,
    )
}
