/*
 * Shows one of two fixed legal texts, a privacy policy or a user agreement, as a scrolling detail
 * screen. LegalRoute reads the "which" argument from the current back-stack entry and passes it to
 * LegalScreen. LegalScreen picks the matching document and lays out its update line, intro and
 * numbered sections. Both documents are private constants that the screen only reads, so it
 * changes no state beyond popping the back stack.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import cn.telnonor.app.data.tr
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2

// ===== 隐私政策 / 用户协议 =====
private val PRIVACY = LegalDoc(
    title = "隐私政策",
    updated = "2026 年 6 月",
    intro = "省钱搭子（TelnoNor）由个人开发者张小林开发并运营（以下统称「开发者」或「我们」）。" +
        "开发者尊重并保护你的隐私。本政策说明我们收集哪些信息、如何使用和保护它们，以及你拥有的权利。" +
        "请在使用前仔细阅读。",
    sections = listOf(
        LegalSection(
            "我们收集的信息",
            "为提供服务，我们会收集：" +
                "① 注册信息——你填写的手机号或邮箱（作为账号标识）、昵称、所选年龄段；" +
                "② 你主动录入的内容——记账记录、消费反思（需要/想要、计划内/计划外等）、故事/课程/挑战的进度；" +
                "③ 当你使用「AI 搭子」时，你输入的对话内容。" +
                "我们不会在后台收集你的通讯录、地理位置、相册等与功能无关的信息。"
        ),
        LegalSection(
            "我们如何使用信息",
            "你的信息仅用于：提供记账、学习与 AI 复盘功能；在你登录的不同设备之间同步你的数据；" +
                "保障账号安全、防止滥用。"
        ),
        LegalSection(
            "关于 AI 功能",
            "当你使用「AI 搭子」时，你发送的消息会通过我们的服务器转发给第三方人工智能服务以生成回复。" +
                "请不要在对话中输入身份证号、银行卡号、密码等敏感个人信息。"
        ),
        LegalSection(
            "信息的存储与安全",
            "你的数据保存在与你账号关联的服务器数据库中。密码以加密（哈希）方式存储，我们无法看到你的明文密码；" +
                "数据通过 HTTPS 加密传输。"
        ),
        LegalSection(
            "信息的共享",
            "我们不会出售你的个人信息，也不会将其用于与本服务无关的用途。除实现 AI 功能所必需的第三方 AI 服务外，" +
                "我们不会主动向第三方提供你的个人信息，法律法规另有要求的除外。"
        ),
        LegalSection(
            "你的权利",
            "你可以随时：在「我的 → 编辑昵称」修改昵称；在「导出数据」导出你的全部数据；" +
                "在「恢复默认数据」清空你的记录；在「删除账号」永久删除你的账号及全部数据（该操作不可恢复）。"
        ),
        LegalSection(
            "未成年人保护",
            "本应用面向 14 周岁及以上的学生。若你未满 14 周岁，请在征得监护人同意后使用。我们仅收集为提供服务所必需的信息。"
        ),
        LegalSection(
            "政策更新",
            "我们可能不时更新本政策，并在应用内提示。继续使用即表示你接受更新后的政策。"
        ),
        LegalSection(
            "联系我们",
            "如对本政策有任何疑问，请通过 support@telnonor.example 与我们联系。"
        ),
    ),
)

/**
 * Second document, shown only when the route argument is exactly "terms"; its section order sets
 * the numbers the screen prints.
 */
private val TERMS = LegalDoc(
    title = "用户协议",
    updated = "2026 年 6 月",
    intro = "欢迎使用省钱搭子（TelnoNor）。本应用由个人开发者张小林开发并运营（以下统称「开发者」或「我们」）。" +
        "在使用本应用前，请仔细阅读并同意本协议。",
    sections = listOf(
        LegalSection(
            "服务说明",
            "省钱搭子是一款面向学生的财商教育与记账工具，帮助你练习记账、了解理财知识并复盘消费决定。" +
                "应用内故事中的金钱均为模拟，不涉及任何真实交易或资金。"
        ),
        LegalSection(
            "账号与责任",
            "你需提供真实有效的注册信息，并妥善保管账号与密码。你对在你账号下进行的活动负责。" +
                "如发现账号被盗用，请及时修改密码。"
        ),
        LegalSection(
            "使用规范",
            "你同意不利用本服务从事任何违法或干扰服务正常运行的行为，包括但不限于攻击服务器、批量注册、上传恶意内容等。"
        ),
        LegalSection(
            "内容与免责",
            "本应用提供的是财商教育内容与记账工具，不构成任何投资、理财或法律建议。「AI 搭子」的回复由人工智能生成，" +
                "仅供参考，可能存在不准确之处，请勿作为决策的唯一依据。"
        ),
        LegalSection(
            "数据与隐私",
            "我们如何收集和处理你的数据，请参见《隐私政策》。"
        ),
        LegalSection(
            "知识产权",
            "本应用的界面、文案、故事与课程内容等知识产权归开发者所有，未经许可不得擅自复制或用于商业用途。"
        ),
        LegalSection(
            "协议的变更与终止",
            "我们可能更新本协议并在应用内提示。你可随时停止使用并删除账号；若你违反本协议，我们也可能暂停或终止你的账号。"
        ),
        LegalSection(
            "联系我们",
            "如有疑问，请通过 support@telnonor.example 与我们联系。"
        ),
    ),
)

/** legal/{which}: the document named by the route's argument. */
@Composable
fun LegalRoute(navController: NavHostController) {
    // remember keeps the argument read on first composition, so recompositions reuse it rather
    // than re-reading the back stack; a missing entry, bundle or key gives null.
    val which = remember { navController.currentBackStackEntry?.arguments?.getString("which") }
    // A null argument becomes an empty string, which LegalScreen treats like any unknown value and
    // resolves to the privacy policy.
    LegalScreen(navController, which.orEmpty())
}

/**
 * Takes the document key as a plain string, so it can also be called directly without going
 * through the route.
 */
@Composable
fun LegalScreen(nav: NavController, which: String) {
    // Only the exact, case-sensitive "terms" selects TERMS; "Terms", "privacy" or "" all fall
    // through to PRIVACY.
    val doc = if (which == "terms") TERMS else PRIVACY
    // The title goes through tr before display, and back pops one entry off the stack; inner is
    // the scaffold's content padding, applied before the scroll so content starts inside it.
    BbDetailScaffold(doc.title.tr, onBack = { nav.popBackStack() }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Only the label is passed through tr; the stored update value is shown as written.
            Text("${"最近更新".tr}：${doc.updated}", fontSize = 12.sp, color = bbInk2)
            Text(doc.intro.tr, fontSize = 14.sp, color = bbInk, lineHeight = 20.sp)
            // The index is zero-based, so the heading adds one: the first section prints as "1.",
            // the ninth privacy section as "9.".
            doc.sections.forEachIndexed { i, sec ->
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Each section's heading and body sit in their own column, so they keep a 7 dp
                    // gap while sections stay 18 dp apart.
                    Text("${i + 1}. ${sec.heading.tr}", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = bbInk)
                    // Body text uses the secondary ink colour and the same 20 sp line height as
                    // the intro.
                    Text(sec.body.tr, fontSize = 14.sp, color = bbInk2, lineHeight = 20.sp)
                }
            }
        }
    }
}
