/*
 * Immutable snapshot of the app's lists plus extra JSON; every field defaults to empty, so
 * AppState() gives a valid blank state.
 */
package cn.telnonor.app.data

import kotlinx.serialization.json.JsonObject

data class AppState(
  val transactions: List<Transaction> = emptyList(),
  val gameProgress: List<String> = emptyList(),
  val lessonProgress: List<String> = emptyList(),
  val challenges: List<ChallengeInstance> = emptyList(),
  val customCats: List<CustomCategory> = emptyList(),
  val extras: JsonObject = JsonObject(emptyMap()),
)
