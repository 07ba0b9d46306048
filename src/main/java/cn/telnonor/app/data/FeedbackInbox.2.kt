package cn.telnonor.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 反馈收件箱里的相对/绝对时间串。 */
fun feedbackTime(
    epochSeconds: Double,
    nowMillis: Long = System.currentTimeMillis(),
    english: Boolean = BBLang.isEN(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // Elapsed seconds; a future timestamp gives a negative value and shows as just now.
    val ago = (nowMillis.toDouble() / 1000.0) - epochSeconds
    if (ago < 60) return if (english) "Just now" else "刚刚"
    // Minutes are truncated, so 150 s gives "2 min ago".
    if (ago < 3600) return if (english) "${(ago / 60).toInt()} min ago" else "${(ago / 60).toInt()} 分钟前"

    val d = Instant.ofEpochSecond(epochSeconds.toLong()).atZone(zone)
    val now = Instant.ofEpochMilli(nowMillis).atZone(zone)
    val locale = if (english) Locale.US else Locale.CHINA
    if (d.toLocalDate() == now.toLocalDate()) {
        return (if (english) "Today " else "今天 ") + d.format(DateTimeFormatter.ofPattern("HH:mm", locale))
    }
    // Same-year dates omit the year; other years omit the time.
    val pattern = if (d.year == now.year)
        (if (english) "MMM d HH:mm" else "M月d日 HH:mm")
    else
        (if (english) "MMM d, yyyy" else "yyyy年M月d日")
    return d.format(DateTimeFormatter.ofPattern(pattern, locale))
}
