/*
 * Serializable user record whose nickname can be changed and whose ageGroup defaults to null.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val identifier: String,
    var nickname: String,
    val ageGroup: String? = null
)
