/*
 * Describes one serializable quiz question with paired default and English fields; each accessor's
 * flag picks the English field when true, and type selects fixed true/false labels, an options
 * list, or a numeric slider answer.
 */
package cn.telnonor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BlitzQuestion(
  val id: String,
  val pack: String,
  val type: String,
  val q: String,
  val qEN: String,
  val options: List<String>? = null,
  val optionsEN: List<String>? = null,
  val answer: Int? = null,
  val min: Double? = null,
  val max: Double? = null,
  val step: Double? = null,
  val value: Double? = null,
  val tol: Double? = null,
  val unit: String? = null,
  val unitEN: String? = null,
  val why: String,
  val whyEN: String,
  val time: Int? = null
) {
  /**
   * Falls back to 25 for slider questions and 20 for others when time is null.
   */
  val limit: Double
    get() = (time ?: if (type == "slider") 25 else 20).toDouble()

  fun text(en: Boolean): String = if (en) qEN else q
  fun explanation(en: Boolean): String = if (en) whyEN else why

  fun unitLabel(en: Boolean): String = (if (en) unitEN else unit).orEmpty()

  fun choices(en: Boolean): List<String> =
    if (type == "tf") {
      if (en) listOf("True", "False") else listOf("对", "错")
    } else (if (en) optionsEN else options).orEmpty()

  fun correctText(en: Boolean): String {
    if (type == "slider") return "${blitzNumber(value ?: 0.0)} ${unitLabel(en)}"
    val items = choices(en)
    // A null or out-of-range answer index yields an empty string instead of throwing.
    return items.getOrElse(answer ?: -1) { "" }
  }
}
