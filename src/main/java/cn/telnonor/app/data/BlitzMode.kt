package cn.telnonor.app.data

/** The kind of round being played. */
enum class BlitzMode { DAILY, PACK, REVIEW }
