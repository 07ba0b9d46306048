/*
 * Plain, non-serializable holder for an update prompt's note, url, force flag and build number.
 */
package cn.telnonor.app.data

data class UpdatePrompt(val note: String, val url: String, val force: Boolean, val build: Int)
