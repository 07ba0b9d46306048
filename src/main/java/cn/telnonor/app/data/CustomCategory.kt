/*
 * Pairs a custom category name with an icon, defaulting to "tag.fill"; the constructor itself
 * enforces no name or icon rules.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CustomCategory(val name: String, val icon: String = CustomCategories.defaultIcon)
