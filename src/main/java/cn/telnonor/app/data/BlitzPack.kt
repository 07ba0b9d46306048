/*
 * Holds one serializable question deck with Chinese and English titles; name picks the title by
 * the language flag.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/** A themed deck of questions. */
@Serializable
data class BlitzPack(
    val id: String,
    val title: String,
    val titleEN: String,
    val icon: String,
    val tint: String,
    val fg: String,
) {
    fun name(en: Boolean): String = if (en) titleEN else title
}
