/*
 * Serializable error payload: one nested error object carrying a code and message.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: ApiErrorDetail) {
  @Serializable
  data class ApiErrorDetail(val code: String, val message: String)
}
