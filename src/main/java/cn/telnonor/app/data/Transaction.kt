/*
 * Serializable record of one transaction; the reflect field may be absent and defaults to null.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Transaction(
    val id: String,
    val kind: String,
    val cat: String,
    val note: String,
    val amount: Double,
    val ts: String,
    val reflect: Reflect? = null
)
