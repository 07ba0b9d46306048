/*
 * Provides shared category and reflection-tag constants, sign-in field checks, and helpers for
 * timestamps stored as strings. Every timestamp helper goes through parseTs. parseTs reads offset
 * or UTC ISO-8601 text into the system zone and falls back to the current moment, so unparseable
 * input is treated as now. New ids are cut from random UUID hex.
 */
package cn.telnonor.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/* ── 常量 ── */
val CATS_ZH = mapOf(
    "food" to "餐饮", "transit" to "交通", "study" to "学习", "daily" to "生活用品",
    "fun" to "娱乐", "medical" to "医疗", "other" to "其他", "income" to "收入"
)

/**
 * Holds the same keys as CATS_ZH except income.
 */
val EXPENSE_CATS = listOf("food", "transit", "study", "daily", "fun", "medical", "other")

// 反思标签
val REFLECT_NEED = listOf("需要", "想要", "不确定")
val REFLECT_PLAN = listOf("计划内", "计划外")
val REFLECT_INFLUENCE = listOf("同学", "平台广告", "限时优惠", "情绪", "家庭需要", "其他")
val REFLECT_FEELING = listOf("值得", "一般", "后悔")

/**
 * Unknown keys come back unchanged, for example catZh("x") returns "x".
 */
fun catZh(cat: String): String = CATS_ZH[cat] ?: cat

/**
 * Needs at least eight characters plus one ASCII lowercase and one uppercase letter; digits and
 * symbols are not required.
 */
fun bbPasswordOK(p: String): Boolean =
    p.length >= 8 && Regex("[a-z]").containsMatchIn(p) && Regex("[A-Z]").containsMatchIn(p)

/** 手机号/邮箱识别 */
fun bbIdentifierType(s: String): String? {
    val t = s.trim()
    return when {
        '@' in t -> if (t.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) "email" else null
        // Matches eleven digits that start with 1 followed by 3 to 9, for example 13812345678.
        t.matches(Regex("^1[3-9]\\d{9}$")) -> "phone"
        else -> null
    }
}

/* ── 时间 ── */
private val ZONE: ZoneId get() = ZoneId.systemDefault()

fun parseTs(s: String): ZonedDateTime =
    try { java.time.OffsetDateTime.parse(s).atZoneSameInstant(ZONE) }
    catch (e: Exception) { try { Instant.parse(s).atZone(ZONE) } catch (e2: Exception) { ZonedDateTime.now(ZONE) } }

/**
 * Produces UTC text with a Z suffix, truncated to whole seconds, in a form parseTs can read back.
 */
fun nowTs(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS))

fun isSameMonth(ts: String, now: ZonedDateTime = ZonedDateTime.now(ZONE)): Boolean {
    val d = parseTs(ts)
    return d.year == now.year && d.monthValue == now.monthValue
}

fun isToday(ts: String): Boolean = parseTs(ts).toLocalDate() == LocalDate.now(ZONE)

fun isThisWeek(ts: String): Boolean {
    val d = parseTs(ts)
    val now = ZonedDateTime.now(ZONE)
    // ISO weeks start on Monday and use the week-based year, so 31 December can fall in the next
    // year's week 1.
    val wf = java.time.temporal.WeekFields.ISO
    return d.get(wf.weekBasedYear()) == now.get(wf.weekBasedYear()) &&
            d.get(wf.weekOfWeekBasedYear()) == now.get(wf.weekOfWeekBasedYear())
}

fun todayKey(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd").format(LocalDate.now(ZONE))

fun dayKeyOf(ts: String): String = DateTimeFormatter.ofPattern("yyyy-MM-dd").format(parseTs(ts).toLocalDate())

fun timeLabelOf(ts: String): String = DateTimeFormatter.ofPattern("HH:mm").format(parseTs(ts))

/** 详细时间标签：今天/昨天/M月D日/YYYY年M月D日 */
fun dayLabelOf(ts: String): String {
    // Compares calendar dates in the system zone rather than elapsed hours.
    val d = parseTs(ts).toLocalDate()
    val today = LocalDate.now(ZONE)
    if (d == today) return getTr("今天")
    if (d == today.minusDays(1)) return getTr("昨天")
    val sameYear = d.year == today.year
    return if (BBLang.isEN) {
        DateTimeFormatter.ofPattern(if (sameYear) "MMM d" else "MMM d, yyyy", Locale.US).format(d)
    } else {
        if (sameYear) "${d.monthValue}月${d.dayOfMonth}日" else "${d.year}年${d.monthValue}月${d.dayOfMonth}日"
    }
}

/**
 * Prefixes tx to the first 12 hex digits of a random UUID, so uniqueness is only probabilistic.
 */
fun newTxId(): String = "tx" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12)

fun newChallengeId(): String = "ch" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 10)
