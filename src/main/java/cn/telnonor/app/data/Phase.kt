package cn.telnonor.app.data

/** App 启动阶段：加载中 → 首次引导/登录 → 主界面。 */
enum class Phase { LOADING, AUTH, APP }
