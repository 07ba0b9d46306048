/*
 * Failure type carrying a short machine code and a user-facing message.
 */
package cn.telnonor.app.data

class ApiError(val code: String, override val message: String) : Exception(message)
