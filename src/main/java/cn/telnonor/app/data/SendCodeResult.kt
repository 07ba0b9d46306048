/*
 * Holds four optional serializable fields, each null when its key is absent.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeResult(
    val ok: Boolean? = null,
    val channel: String? = null,
    val devCode: String? = null,
    val note: String? = null
)
