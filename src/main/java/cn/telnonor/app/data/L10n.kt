package cn.telnonor.app.data

val String.tr: String
    get() {
        if (!BBLang.isEN) return this
        // In English, lookup tries en, then contentEN, else the original.
        return L10n.en[this] ?: L10n.contentEN[this] ?: this
    }


/** 返回本地化后的接口错误说明；不是 ApiError 时返回 null。 */
fun bbApiMessage(error: Throwable?): String? = (error as? ApiError)?.let { L10n.apiMessage(it.code, it.message) }
