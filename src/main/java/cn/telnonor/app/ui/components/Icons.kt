/*
 * Maps string keys from app data to Material icons and colors for display. Built-in spending
 * categories resolve through catIcon, which hands any unknown key to customCategoryIcon. It does
 * this by finding a user-defined CustomCategory with that name and using its stored icon id. Story
 * and challenge keys have their own lookups, and every lookup ends in a fallback icon, so an
 * unknown, null or misspelled key still draws something instead of failing. LEARN_CATS holds the
 * fixed set of learning topics, each with a label, an icon and two colors.
 */
package cn.telnonor.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Cookie
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.outlined.Edit as OutlinedEdit
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import cn.telnonor.app.data.CustomCategory

/**
 * Holds five learning topics keyed by id, each pairing a label and icon with a light tint and a
 * darker foreground color. The "habit" and "save" entries share the same color pair. Any other key
 * returns null from the map, so callers must handle a missing topic.
 */
val LEARN_CATS: Map<String, LearnCat> = mapOf(
    "budget"  to LearnCat("预算入门", Icons.Filled.Functions, Color(0xFFE5EEF7), Color(0xFF3A5A78)),
    "habit"   to LearnCat("记账习惯", Icons.Outlined.OutlinedEdit, Color(0xFFE4EFE7), Color(0xFF3E5F4D)),
    "save"    to LearnCat("储蓄目标", Icons.Filled.Savings,    Color(0xFFE4EFE7), Color(0xFF3E5F4D)),
    "spend"   to LearnCat("消费提醒", Icons.Filled.PanTool,    Color(0xFFFFF4DF), Color(0xFF8A5A2B)),
    "safety"  to LearnCat("基础金融安全", Icons.Filled.Shield, Color(0xFFFBE9E7), Color(0xFFC0564A))
)

/**
 * Eight built-in keys map directly. Anything else, including an empty string, searches custom for
 * the first entry whose name equals cat and passes that entry's icon id on. If nothing matches, or
 * the list is left at its empty default, null reaches customCategoryIcon and yields LocalOffer.
 * For example, "coffee" with a custom entry named "coffee" whose icon is "cup.and.saucer.fill"
 * gives LocalCafe. A custom category named like a built-in key, such as "food", never reaches the
 * list because the built-in branch wins.
 */
fun catIcon(cat: String, custom: List<CustomCategory> = emptyList()): ImageVector = when (cat) {
    "food"    -> Icons.Filled.Restaurant
    "transit" -> Icons.Filled.DirectionsBus
    "daily"   -> Icons.Filled.ShoppingCart
    "fun"     -> Icons.Filled.SportsEsports
    "medical" -> Icons.Filled.MedicalServices
    "study"   -> Icons.Filled.MenuBook
    "income"  -> Icons.Filled.ArrowCircleDown
    "other"   -> Icons.Filled.MoreHoriz
    else      -> customCategoryIcon(custom.firstOrNull { it.name == cat }?.icon)
}

/**
 * Turns a stored icon id into one of fifteen Material icons. A null or unlisted id falls back to
 * LocalOffer, so a new id must be added here before it shows its own icon.
 */
fun customCategoryIcon(id: String?): ImageVector = when (id) {
    "cup.and.saucer.fill" -> Icons.Filled.LocalCafe
    "car.fill" -> Icons.Filled.DirectionsCar
    "bolt.fill" -> Icons.Filled.Bolt
    "tshirt.fill" -> Icons.Filled.Checkroom
    "dumbbell.fill" -> Icons.Filled.FitnessCenter
    "gift.fill" -> Icons.Filled.CardGiftcard
    "house.fill" -> Icons.Filled.Home
    "heart.fill" -> Icons.Filled.Favorite
    "airplane" -> Icons.Filled.Flight
    "iphone" -> Icons.Filled.PhoneIphone
    "pawprint.fill" -> Icons.Filled.Pets
    "music.note" -> Icons.Filled.MusicNote
    "wifi" -> Icons.Filled.Wifi
    "drop.fill" -> Icons.Filled.WaterDrop
    "star.fill" -> Icons.Filled.Star
    else -> Icons.Filled.LocalOffer
}

/**
 * Several names share an icon: the three shield variants all give Shield, and "bicycle" and "bike"
 * both give DirectionsBike. Null or unknown names fall back to MenuBook.
 */
fun storyIcon(name: String?): ImageVector = when (name) {
    "wallet" -> Icons.Filled.AccountBalanceWallet
    "piggy-bank" -> Icons.Filled.Savings
    "graduation-cap" -> Icons.Filled.School
    "shield-alert" -> Icons.Filled.Shield
    "shield-check" -> Icons.Filled.Shield
    "shield" -> Icons.Filled.Shield
    "target" -> Icons.Filled.TrackChanges
    "bicycle" -> Icons.Filled.DirectionsBike
    "scale" -> Icons.Filled.Balance
    "bike" -> Icons.Filled.DirectionsBike
    else -> Icons.Filled.MenuBook
}

/**
 * Many aliases collapse to one icon: "train-front", "bus-front", "bus" and "transit" all give
 * DirectionsBus, and "notebook-pen" and "pencil" both give Edit. Null or unknown names fall back
 * to Flag, not storyIcon's MenuBook. Matching is exact and case-sensitive, so "Bus" gets Flag.
 */
fun challengeIcon(name: String?): ImageVector = when (name) {
    "notebook-pen" -> Icons.Filled.Edit
    "coffee" -> Icons.Filled.LocalCafe
    "piggy-bank" -> Icons.Filled.Savings
    "train-front" -> Icons.Filled.DirectionsBus
    "bus-front" -> Icons.Filled.DirectionsBus
    "footprints" -> Icons.Filled.DirectionsWalk
    "bus" -> Icons.Filled.DirectionsBus
    "transit" -> Icons.Filled.DirectionsBus
    "cup-soda" -> Icons.Filled.LocalCafe
    "shopping-bag" -> Icons.Filled.ShoppingCart
    "hand-coins" -> Icons.Filled.Savings
    "pencil" -> Icons.Filled.Edit
    "utensils" -> Icons.Filled.Restaurant
    "cookie" -> Icons.Filled.Cookie
    "shopping-cart" -> Icons.Filled.ShoppingCart
    "gamepad-2" -> Icons.Filled.SportsEsports
    else -> Icons.Filled.Flag
}
