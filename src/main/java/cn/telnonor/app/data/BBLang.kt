/*
 * Keeps the UI language code, and whether the user has picked one, in Compose state so readers
 * recompose on change, and mirrors the choice to SharedPreferences. Call init first: before it
 * runs, set changes only memory and nothing is saved.
 */
package cn.telnonor.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 前端语言开关（zh/en），偏好存 SharedPreferences。读取处订阅 [current] 的状态即可实时响应切换。 */
object BBLang {
    private const val KEY = "bb.lang"
    private var prefs: SharedPreferences? = null
    private val langState: MutableState<String> = mutableStateOf("zh")
    private val chosenState: MutableState<Boolean> = mutableStateOf(false)   // 是否已做过一次选择

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences("bb_prefs", Context.MODE_PRIVATE)
        prefs = p
        langState.value = p.getString(KEY, null) ?: "zh"
        // This counts as chosen once any value is stored, even if it equals the default zh.
        chosenState.value = p.contains(KEY)
    }

    val current: String get() = langState.value
    val isEN: Boolean get() = langState.value == "en"

    /** 用户是否已做过语言选择 */
    val chosen: Boolean get() = chosenState.value

    fun set(lang: String) {
        prefs?.edit()?.putString(KEY, lang)?.apply()
        langState.value = lang
        chosenState.value = true
    }
}
