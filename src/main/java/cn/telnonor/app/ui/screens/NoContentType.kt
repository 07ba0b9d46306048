package cn.telnonor.app.ui.screens

/** items() 未指定 contentType 时的默认实现，始终返回 null。 */
object NoContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null value, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
