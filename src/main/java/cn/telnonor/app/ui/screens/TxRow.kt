/*
 * Draws one transaction as a card row and formats money amounts for the screens. TxRow resolves
 * the icon from the category and custom categories, joins an optional note with a time label,
 * turns any reflection answers into chips and signs the amount by kind. Deleting is left entirely
 * to the caller's onDelete. moneyText is also used by the summary screen.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.telnonor.app.data.CustomCategory
import cn.telnonor.app.data.Transaction
import cn.telnonor.app.data.catZh
import cn.telnonor.app.data.categoryLabel
import cn.telnonor.app.data.timeLabelOf
import cn.telnonor.app.data.tr
import cn.telnonor.app.ui.components.bbCard
import cn.telnonor.app.ui.components.catIcon
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2

/**
 * 一笔账：分类图标和名称（自定义分类也认得）、备注、带符号的金额、时间、回顾标签，以及删除。
 * addTransaction fills an empty note with the category's name, so a note equal to it is not
 * repeated.
 */
@Composable
internal fun TxRow(t: Transaction, customCats: List<CustomCategory>, onDelete: () -> Unit) {
    // Any kind other than "in" is drawn as spending, with a minus sign and ink colour.
    val isIn = t.kind == "in"
    // Only non-null answers become chips, in the order need, plan, influence, feeling; with no
    // reflect there is no chip row.
    val tags = t.reflect?.let { listOfNotNull(it.need, it.plan, it.influence, it.feeling) }.orEmpty()
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).bbCard(radius = 12.dp).padding(start = 12.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(bbGreen.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(catIcon(t.cat, customCats), contentDescription = null, modifier = Modifier.size(20.dp), tint = bbGreen)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(categoryLabel(t.cat), color = bbInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // An empty note is dropped as well, and the comparison is against catZh(t.cat), not
            // the displayed label.
            val note = t.note.takeIf { it.isNotEmpty() && it != catZh(t.cat) }
            // listOfNotNull leaves no dangling " · " when the note is dropped, so the line is then
            // just the time label.
            Text(listOfNotNull(note, timeLabelOf(t.ts)).joinToString(" · "), color = bbInk2, fontSize = 12.sp)
            if (tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    tags.forEach { tag ->
                        Text(
                            tag.tr,
                            color = bbGreen,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(bbGreen.copy(alpha = 0.10f))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
        // The sign comes from kind, not from the amount: an "in" transaction of 12.5 reads
        // "+¥12.50".
        Text(
            (if (isIn) "+" else "−") + "¥" + moneyText(t.amount),
            color = if (isIn) bbGreen else bbInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // No confirmation is shown here; the caller's onDelete decides what happens.
        IconButton(onClick = onDelete) {
            Icon(Icons.Outlined.Delete, contentDescription = "删除".tr, tint = bbInk2)
        }
    }
}

/** Whole amounts without decimals, others with two: 12 → "12", 12.5 → "12.50". */
internal fun moneyText(amount: Double): String =
    if (amount % 1.0 == 0.0) amount.toLong().toString() else String.format(java.util.Locale.US, "%.2f", amount)
