/*
 * Serializable wrapper carrying one optional user object.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

/**
 * The null default lets input without a user field still decode.
 */
@Serializable
data class UserResponse(
    val user: User? = null
)
