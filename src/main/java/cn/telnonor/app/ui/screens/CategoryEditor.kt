/*
 * Shows a horizontally scrolling strip of expense categories, with custom categories first and the
 * built-in ones after them, and lets the user add, rename or delete the custom ones.
 * CategoryPicker keeps three local state values: editorOpen, editing and deleting. Together they
 * decide whether the editor dialog, the delete confirmation or neither is on screen. When editing
 * is null the editor creates a category; otherwise it renames that one. CategoryEditor keeps its
 * own draft name and icon and passes them to onSave, which calls AppStore and reports the
 * resulting name through onSelect. A CustomCategories.InvalidName thrown out of onSave is caught
 * and shown under the name field.
 */
package cn.telnonor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import cn.telnonor.app.data.AppStore
import cn.telnonor.app.data.CustomCategories
import cn.telnonor.app.data.CustomCategory
import cn.telnonor.app.data.EXPENSE_CATS
import cn.telnonor.app.data.categoryLabel
import cn.telnonor.app.data.tr
import cn.telnonor.app.ui.components.catIcon
import cn.telnonor.app.ui.components.customCategoryIcon
import cn.telnonor.app.ui.components.duo
import cn.telnonor.app.ui.theme.bbBg
import cn.telnonor.app.ui.theme.bbGreen
import cn.telnonor.app.ui.theme.bbInk
import cn.telnonor.app.ui.theme.bbInk2
import cn.telnonor.app.ui.theme.bbLine
import cn.telnonor.app.ui.theme.bbRed
import cn.telnonor.app.ui.theme.bbSurface
import cn.telnonor.app.ui.theme.duoEdge
import cn.telnonor.app.ui.theme.duoGreenEdge

/**
 * The picker never changes the selection itself; it only compares selected with each chip's name
 * and sends every change out through onSelect, including the changes made after a save or a
 * delete.
 */
@Composable
fun CategoryPicker(store: AppStore, selected: String, onSelect: (String) -> Unit) {
    // True while the editor dialog is shown; only the header button, the dashed tile and the
    // rename menu item set it.
    var editorOpen by remember { mutableStateOf(false) }
    // The category being renamed, or null when the editor should create a new one; it is read once
    // when the editor opens and again in onSave.
    var editing by remember { mutableStateOf<CustomCategory?>(null) }
    // A non-null value shows the delete confirmation for that category; nothing is removed until
    // the user confirms.
    var deleting by remember { mutableStateOf<CustomCategory?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("分类".tr, modifier = Modifier.weight(1f), color = bbInk2)
            // Clearing editing before opening makes the editor start empty and save through
            // addCustomCategory rather than a rename.
            TextButton(
                onClick = { editing = null; editorOpen = true },
                modifier = Modifier.testTag("category.custom"),
            ) { Text("+ " + "自定义".tr) }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            (store.state.customCats.map { it.name } + EXPENSE_CATS).forEach { cat ->
                key(cat) {
                    // Null for built-in names, which makes onLongClick null below, so only custom
                    // chips react to a long press and get the rename/delete menu.
                    val customCategory = store.state.customCats.firstOrNull { it.name == cat }
                    // Kept inside key(cat), so each chip's menu flag stays with its category name
                    // when custom categories are added or removed ahead of it.
                    var menu by remember { mutableStateOf(false) }
                    val active = selected == cat
                    Box {
                        // semantics selected exposes the active chip to accessibility services and
                        // to tests that find chips by the category.<name> tag.
                        Column(
                            modifier = Modifier
                                .size(width = 76.dp, height = 78.dp)
                                .testTag("category.$cat")
                                .clip(RoundedCornerShape(16.dp))
                                .semantics { this.selected = active }
                                .duo(
                                    if (active) bbGreen else bbSurface,
                                    if (active) duoGreenEdge else duoEdge,
                                    16.dp,
                                )
                                .combinedClickable(
                                    role = Role.Button,
                                    onClick = { onSelect(cat) },
                                    onLongClick = customCategory?.let { { menu = true } },
                                )
                                .padding(horizontal = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            // customCats is passed along so that a custom name can resolve to the
                            // icon chosen for it, not only to a built-in one.
                            Icon(
                                imageVector = catIcon(cat, store.state.customCats),
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = if (active) Color.White else bbInk,
                            )
                            // Labels may wrap to two lines, because the chip is a fixed 76dp wide.
                            Text(
                                categoryLabel(cat),
                                modifier = Modifier.padding(top = 5.dp),
                                color = if (active) Color.White else bbInk,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                            )
                        }
                        // The menu can only be opened by the long press on a custom chip, so
                        // customCategory is non-null whenever its items run.
                        DropdownMenu(menu, { menu = false }) {
                            // Setting editing before opening the editor matters: the editor's
                            // remembered fields are created from it. Because the editor leaves
                            // composition whenever editorOpen is false, they start fresh on each
                            // opening.
                            DropdownMenuItem(
                                text = { Text("改名".tr) },
                                onClick = { menu = false; editing = customCategory; editorOpen = true },
                            )
                            // Only records the category to delete; the confirmation dialog below
                            // does the actual removal.
                            DropdownMenuItem(
                                text = { Text("删除".tr) },
                                onClick = { menu = false; deleting = customCategory },
                            )
                        }
                    }
                }
            }
            // A dashed "custom" tile, always placed after the last category and the same 76 by
            // 78dp as a chip, that opens the editor in create mode like the header button.
            Column(
                modifier = Modifier
                    .size(width = 76.dp, height = 78.dp)
                    .drawBehind {
                        // Draws the outline behind the content as a 1dp stroke of 7dp dashes and
                        // 5dp gaps, with the same 16dp corner radius the clip uses.
                        drawRoundRect(
                            color = bbGreen,
                            cornerRadius = CornerRadius(16.dp.toPx()),
                            style = Stroke(
                                width = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(7.dp.toPx(), 5.dp.toPx()),
                                ),
                            ),
                        )
                    }
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(role = Role.Button) { editing = null; editorOpen = true },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = null,
                    tint = bbGreen,
                )
                Text("自定义".tr, color = bbGreen, fontSize = 13.sp)
            }
        }

        // The long-press hint is only shown when at least one custom category exists, since
        // built-in chips ignore long presses.
        if (store.state.customCats.isNotEmpty()) {
            Text(
                "长按自定义分类可以改名或删除".tr,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = bbInk2,
                fontSize = 11.sp,
            )
        }
    }

    if (editorOpen) {
        CategoryEditor(
            category = editing,
            onDismiss = { editorOpen = false },
            onSave = { name, icon ->
                val old = editing?.name
                val saved = if (old == null) {
                    store.addCustomCategory(name, icon)
                } else {
                    store.renameCustomCategory(old, name, icon)
                }
                if (old == null || selected == old) {
                    onSelect(saved)
                }
                editorOpen = false
            },
        )
    }

    deleting?.let { category ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    store.deleteCustomCategory(category.name)
                    if (selected == category.name) {
                        // Moves the selection to "food" when the deleted category was the selected
                        // one, so the caller is not left holding a name that was just removed.
                        onSelect("food")
                    }
                    deleting = null
                }) { Text("删除".tr) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text("取消".tr) }
            },
            title = { Text("删除".tr + "「${category.name}」") },
            text = { Text("已有账目不会被删除，只是没有分类。".tr) },
        )
    }
}

/**
 * Edits a draft name and icon, pre-filled from category when renaming, and saves only through
 * onSave. An InvalidName thrown by onSave becomes an inline message, and the dialog stays open.
 */
@Composable
private fun CategoryEditor(
    category: CustomCategory?,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    // The MutableState object is kept as well as the delegated name, so CategoryNameCounter can
    // read the same live value.
    val nameState = remember { mutableStateOf(category?.name.orEmpty()) }
    var name by nameState
    // New categories start with CustomCategories.defaultIcon; renames start with the category's
    // current icon.
    var icon by remember { mutableStateOf(category?.icon ?: CustomCategories.defaultIcon) }
    // Holds the translated reason from the last failed save, or null; any edit to the name clears
    // it.
    var nameError by remember { mutableStateOf<String?>(null) }

    Dialog(onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(bbBg)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) { Text("取消".tr) }
                Text(
                    (if (category == null) "新建分类" else "编辑分类").tr,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                    color = bbInk,
                )
                TextButton(
                    onClick = {
                        try {
                            // The raw, un-normalized name is passed on. Only InvalidName is caught
                            // here; any other exception propagates out of the click handler.
                            onSave(name, icon)
                        } catch (error: CustomCategories.InvalidName) {
                            nameError = error.reason.text.tr
                        }
                    },
                    modifier = Modifier.testTag("category.editor.save"),
                ) { Text("保存".tr) }
            }

            Column(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .widthIn(min = 84.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(bbGreen.copy(alpha = 0.12f))
                    .padding(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = customCategoryIcon(icon),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = bbGreen,
                )
                // The preview shows the name as normalize returns it. When that is empty, as with
                // blank or whitespace-only input, it falls back to the placeholder label.
                Text(
                    CustomCategories.normalize(name).ifEmpty { "新分类".tr },
                    modifier = Modifier.padding(top = 6.dp),
                    color = bbGreen,
                    textAlign = TextAlign.Center,
                )
            }

            OutlinedTextField(
                value = name,
                onValueChange = { name = it; nameError = null },
                modifier = Modifier.fillMaxWidth().testTag("category.editor.name"),
                label = { Text("名称".tr) },
                placeholder = { Text("两到六个字，比如 运动、游戏".tr) },
                trailingIcon = {
                    if (name.isNotEmpty()) {
                        // Empties only the draft name; nameError is left as it was.
                        IconButton(onClick = { name = "" }) {
                            Icon(Icons.Filled.Cancel, contentDescription = "清空名称".tr)
                        }
                    }
                },
                isError = nameError != null,
                singleLine = true,
            )
            // Receives the state holder itself, so the counter recomposes with each change to
            // name.
            CategoryNameCounter(nameState).Content()
            nameError?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("category.editor.error"),
                    color = bbRed,
                    fontSize = 13.sp,
                )
            }

            Text("选个图标".tr, color = bbInk2, fontSize = 13.sp)
            // Icons are laid out four to a row. Every button has weight 1f, so a short last row
            // stretches its buttons. For example, 10 icons give rows of 4, 4 and 2, and each of
            // the last two takes half the width.
            CustomCategories.icons.chunked(4).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // An icon counts as selected when it equals the draft icon. Clicking only
                    // changes the draft; nothing is stored until Save succeeds.
                    row.forEach { candidate ->
                        IconButton(
                            onClick = { icon = candidate },
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .testTag("category.editor.icon.$candidate")
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (candidate == icon) bbGreen else bbSurface)
                                .border(1.dp, if (candidate == icon) bbGreen else bbLine, RoundedCornerShape(12.dp)),
                        ) {
                            Icon(
                                imageVector = customCategoryIcon(candidate),
                                contentDescription = "选择${candidate}",
                                tint = if (candidate == icon) Color.White else bbGreen,
                            )
                        }
                    }
                }
            }

            // A fixed informational note; nothing in this dialog acts on it.
            Text(
                "分类跟着账号保存，换手机或重装后登录也还在。".tr,
                color = bbInk2,
                fontSize = 12.sp,
            )
        }
    }
}
