/*
 * Translates the app's Chinese UI literals and backend error codes into English when BBLang.isEN
 * is true, and otherwise leaves the text unchanged. Callers pass the Chinese literal itself
 * through tr or getTr, which try the built-in en table first and the asset-loaded contentEN table
 * second. bbApiMessage turns an ApiError's code and message into display text through apiMessage
 * and enErrors, which is a separate table keyed by code rather than by phrase. contentEN stays
 * empty until load has run, so any phrase found only in the asset file is untranslated before
 * then. The language flag is read on every lookup and is not stored here.
 */
package cn.telnonor.app.data

import android.content.Context
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Lookup is by exact key, so the receiver must match the literal exactly as the table spells it.
 * "今 日 故 事", with its spaces, maps to "TODAY'S STORY", while "今日故事" has no entry and comes back
 * unchanged. Keys with placeholders, such as "避开了 %d / %d 个坑", must be translated before
 * formatting, because the already formatted "避开了 2 / 3 个坑" matches nothing. Text in neither table,
 * such as a user's own feedback message, passes through as is. getTr runs the same lookup and is
 * exposed to the JVM under the name trOf.
 */
val String.tr: String
    get() {
        // In Chinese mode the receiver is returned at once and neither table is read, so Chinese
        // text needs no entries anywhere. The flag is checked on each access and tr keeps no
        // cache. A getter that calls tr, like FeedbackThread.statusLabel, therefore reflects a
        // language switch on its next read. A String that was already computed and stored keeps
        // the language it was built in until it is computed again.
        if (!BBLang.isEN) return this
        // Each miss is a null from the map lookup, which moves the chain on to the next table. The
        // last step returns the receiver itself, so tr never yields null. Order settles conflicts:
        // a key present in both en and contentEN always gives the en value, so the asset can add
        // phrases but cannot override a built-in one. Example in English mode: "已回复" hits en and
        // gives "Replied"; a phrase that is only in content_en.json hits contentEN; a phrase in
        // neither returns itself.
        return L10n.en[this] ?: L10n.contentEN[this] ?: this
    }

/** The function form of [tr]. */
@JvmName("trOf") fun getTr(text: String): String = text.tr


/** 返回本地化后的接口错误说明；不是 ApiError 时返回 null。 */
fun bbApiMessage(error: Throwable?): String? = (error as? ApiError)?.let { L10n.apiMessage(it.code, it.message) }

/**
 * Bilingual (zh / en) string tables.
 *
 * [en] maps fixed Chinese literals to English, [contentEN] is an extra phrase
 * table loaded from `assets/content_en.json` by [load], and [enErrors] maps
 * backend error codes to English messages (see [apiMessage]).
 */
object L10n {

    /**
     * Second lookup table for tr, holding the phrase pairs decoded from content_en.json. It starts
     * as an empty map and changes only when load assigns a whole newly decoded map; entries are
     * never added one at a time. Before load has run, or after a failed load, English mode still
     * translates everything in en, but phrases covered only by the asset come back in their
     * original form.
     */
    var contentEN: Map<String, String> = emptyMap()
        /**
         * With a private setter, code outside L10n can read contentEN but cannot clear or replace
         * it. Its content therefore comes only from the asset through load, and no code here
         * empties it once it has been filled.
         */
        private set

    /** Loads `content_en.json` once; any read or parse failure leaves an empty table. */
    fun load(context: Context) {
        // This guard makes repeat calls return without touching the asset once a non-empty table
        // is in place, so calling load again is harmless. It skips work only when the table has
        // content. If the asset is missing, unreadable, malformed or decodes to an empty object,
        // contentEN stays empty and the next call repeats the whole read and decode. An empty
        // table is how this code represents "not loaded".
        if (contentEN.isNotEmpty()) return
        // runCatching captures any Throwable thrown while opening, reading or decoding, and
        // getOrDefault turns that failure into an empty map. As a result, load never passes an
        // error to its caller. The only visible effect of a failure is that English mode falls
        // back to en entries, and to the original text, for phrases that only the asset would have
        // covered.
        contentEN = runCatching {
            // The file is opened from the app's assets by this exact name at the assets root. Any
            // other name or location is not found, and the failure leaves the table empty. use
            // closes the reader after readText returns or throws. The whole file is read into one
            // String before decoding starts.
            val raw = context.assets.open("content_en.json")
                .bufferedReader().use { it.readText() }
            // Decodes the text as one flat JSON object whose keys and values are both strings,
            // using bbJson's configuration. For example, an object with one Chinese key and one
            // English string value gives a one-entry map. A nested object or array where a string
            // is expected makes decoding throw, and the runCatching above turns that into an empty
            // table. One malformed entry therefore discards the whole file, not just that pair.
            bbJson.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw)
        }.getOrDefault(emptyMap())
    }

    /**
     * English translations of the client's *fixed* user-facing strings, keyed by
     * the Chinese literal.
     */
    val en: Map<String, String> = mapOf(
        "这一步有坑" to "That one's a trap",
        "没关系，看清楚了下次就能躲开" to "It happens — now you'll spot it next time",
        "你选的是" to "You picked",
        "接下来会发生什么" to "What happens next",
        "为什么要小心" to "Why it's risky",
        "下次可以这样做" to "Try this next time",
        "我记住了" to "Got it",
        "好选择" to "Good call",
        "还能更好" to "Could be better",
        "这步有坑" to "Risky move",
        "%d 个坑全部避开" to "Dodged all %d traps",
        "避开了 %d / %d 个坑" to "Dodged %d of %d traps",
        "（只发送了诊断信息）" to "(Diagnostics only)",
        "已处理" to "Resolved",
        "已回复" to "Replied",
        "等待回复" to "Waiting for a reply",
        // ── 反馈收件箱 / feedback inbox ──
        "我的反馈" to "My feedback",
        "%d 条新回复" to "%d new",
        "全部 %d 条" to "All %d",
        "没登录时，回复只会显示在这台设备上。" to
            "While you're not signed in, replies only show on this device.",
        "省钱搭子：" to "TelnoNor: ",
        "我：" to "Me: ",
        "附 %d 张截图" to "%d screenshot(s)",
        "已经收到了，我们看过后会在这里回复你。" to
            "Got it. We'll reply here once we've taken a look.",
        "这条反馈已处理完。还有问题可以直接接着说。" to
            "Marked as resolved. Still stuck? Just reply here.",
        "找不到这条反馈" to "This feedback isn't available",
        "反馈记录暂时打不开，稍后再来看看" to "Your feedback history isn't available right now. Check back later.",
        // ── 追问/反馈对话窗 ──
        "反馈对话" to "Conversation",
        "省钱搭子团队" to "TelnoNor team",
        "接着说点什么…" to "Reply…",
        "发送" to "Send",
        "没发出去，请检查网络后再试" to "Couldn't send. Check your connection and try again.",
        "你的反馈有新回复" to "New reply to your feedback",
        "我们回复后，会显示在这一页上方的「我的反馈」里。" to
            "When we reply, you'll see it under My feedback at the top of this page.",
        // ── 自定义分类 / Custom spending categories ──
        "分类" to "Category",
        "自定义" to "Custom",
        "新建分类" to "New category",
        "编辑分类" to "Edit category",
        "新分类" to "New category",
        "分类名称" to "Category name",
        "比如：水电、房租" to "e.g. Utilities, Rent",
        "选个图标" to "Pick an icon",
        "重命名" to "Rename",
        "长按自定义分类可以改名或删除" to "Long-press a custom category to rename or delete it",
        "已经记下的账会保留这个名字，只是以后不会出现在分类里。" to
            "Entries you've already logged keep this name. It just won't show up as a choice anymore.",
        "分类跟着账号保存，换手机或重装后登录也还在。" to
            "Categories are saved to your account, so they come back when you sign in on a new phone.",
        "给分类起个名字吧" to "Give the category a name",
        "这个名字和系统分类重复了" to "That name is already a built-in category",
        "已经有这个分类了" to "You already have that category",
        "保存失败，请重试" to "Couldn't save. Try again.",
        "最多 8 个字" to "Up to 8 characters",
        "最多 20 个自定义分类" to "Up to 20 custom categories",
        "这个版本不再提醒" to "Skip this version",
        "去应用商店评分" to "Rate in the app store",
        // ── 每日故事提醒 / daily reminder ──
        "每日故事提醒" to "Daily story reminder",
        "每天 20:00" to "Every day at 20:00",
        "今天的故事等你来选" to "Today's story is waiting",
        "三分钟，做一个不花真钱的选择。" to "Three minutes. Make a choice without spending real money.",
        "每天提醒我来玩一个故事" to "Remind me to play a story every day",
        "开启提醒" to "Enable reminders",
        "暂不开启" to "Not now",
        "通知权限已关闭，请到系统设置里允许" to "Notifications are off. Allow them in system settings.",
        "暂时无法打开链接" to "Couldn't open the link",
        // ── 我的 / 互动弹窗 / 法律文档 ──
        "记账助手好用吗？" to "Enjoying the app?",
        "⭐ 去应用商店给个评分" to "⭐ Rate us in the app store",
        "💬 打开问题反馈页" to "💬 Open the feedback page",
        "好呀" to "Sure",
        "不用啦" to "No thanks",
        "关闭" to "Close",
        "语言 / Language" to "Language",
        "知道了" to "Got it",
        "重置" to "Reset",
        "将清空你的记账、故事通关、挑战等全部数据并重新开始，此操作不可撤销。" to
            "This clears your entries, finished stories, challenges and all other data and starts over. It can't be undone.",
        "登录密码" to "Password",
        "删除失败，请稍后重试" to "Couldn't delete. Try again later.",
        "确认删除" to "Delete",
        "最近更新" to "Last updated",
        "搭子想问你一句" to "A quick question from Buddy",
        "已经一起待了三分钟，愿意分享一下使用感受吗？" to
            "You've spent three minutes with Buddy. Would you share how it feels?",
        "有问题，去反馈" to "Something wrong? Send feedback",
        "先不了，继续用" to "Not now, keep exploring",
        "年龄段" to "Age group",
        "14 岁及以上" to "14 or older",
        "未满 14 岁" to "Under 14",
        "监护人已同意" to "My guardian has agreed",
        "请先获得监护人同意" to "Please get your guardian's consent first",
        "最多可附 3 张图片" to "Attach up to 3 images",
        "无法读取图片，请重新选择" to "Couldn't read the image. Please choose again.",
        "写下遇到的问题，可以附上截图，直接发送给开发者。" to
            "Describe the problem, add screenshots if useful, and send it directly to the developer.",
        "附图（最多 3 张，每张不超过 3 MB）" to "Images (up to 3, no more than 3 MB each)",
        "反馈附图" to "Feedback image",
        "移除图片" to "Remove image",
        "正在读取图片…" to "Loading images…",
        "添加图片" to "Add images",
        "没发出去，试试下面的分享或邮件方式" to "Couldn't send. Try sharing or email below.",
        "已发送，谢谢你的反馈" to "Sent. Thanks for your feedback!",
        "正在发送…" to "Sending…",
        "发送反馈" to "Send feedback",
        "首页" to "Home",
        "记账" to "Track",
        "故事" to "Stories",
        "AI搭子" to "AI Buddy",
        "我的" to "Me",
        "今 日 故 事" to "TODAY'S STORY",
        "全部故事" to "All stories",
        "记录一次选择" to "Log a choice",
        "每一笔消费，都是一次决定" to "Every purchase is a decision",
        "本 周 概 览" to "THIS WEEK",
        "搭 子 说" to "BUDDY'S TIP",
        "做选择前，先停三秒" to "Pause three seconds before you choose",
        "想要还是需要？这一笔花完，未来的你会感谢现在的决定吗？" to
            "Want or need? Will future-you thank you for this one?",
        "找搭子复盘一下" to "Talk it over with your buddy",
        "进入故事" to "Start the story",
        "这个月有 ¥1000，看看你能不能稳稳花到月底。" to
            "¥1000 for the month — see if you can cruise to the end without crashing",
        "今天" to "Today",
        "消费观念" to "Money mindset",
        "3分钟" to "3 min",
        "完成故事" to "Stories done",
        "记录选择" to "Choices logged",
        "解锁图鉴" to "Cards unlocked",
        "学完课程" to "Lessons done",
        "我是你的决策复盘搭子，想聊聊哪一笔消费？" to
            "I'm your money buddy. Which purchase shall we talk about?",
        "说说你的一次选择…" to "Tell me about a choice…",
        "搭子正在想…" to "Buddy is thinking…",
        "哎呀，我这会儿没连上网 😅 把刚才的问题再发一次试试？" to
            "Oops, I lost my connection 😅 Mind sending that again?",
        "学生" to "Student",
        "已记账" to "logging for",
        "天" to "days",
        "记账天数" to "Days logged",
        "故 事 与 学 习" to "STORIES & LEARNING",
        "我 的 记 录" to "MY RECORDS",
        "账 户" to "ACCOUNT",
        "已通关故事" to "Stories completed",
        "已解锁图鉴" to "Codex cards",
        "理财课程" to "Money lessons",
        "已完成" to "Done",
        "我的挑战" to "My challenges",
        "个进行中" to "active",
        "去看看" to "Take a look",
        "消费选择记录" to "Choice log",
        "次" to "times",
        "云端同步" to "Cloud sync",
        "已开启" to "On",
        "编辑昵称" to "Edit nickname",
        "导出数据" to "Export data",
        "问题反馈" to "Feedback",
        "恢复默认数据" to "Reset my data",
        "退出登录" to "Log out",
        "删除账号" to "Delete account",
        "未登录" to "Not signed in",
        "登录 / 注册" to "Sign in / Sign up",
        "游客模式 · 数据保存在本机" to "Guest mode · data stays on this device",
        "同步与找回数据" to "Sync & restore data",
        "未开启" to "Off",
        "登录后，你的记账和故事进度会自动同步到云端，换设备也不会丢。现在的数据只保存在这台手机上。" to
            "Sign in and your logs and story progress sync to the cloud, safe across devices. Right now your data lives only on this phone.",
        "暂不登录，先逛逛" to "Not now, just browsing",
        "登录后开始记账" to "Sign in to start tracking",
        "你的每一笔记账都会安全同步到自己的账号，换设备登录也不会丢。" to
            "Every entry syncs safely to your own account — nothing gets lost when you switch devices.",
        "昨天" to "Yesterday",
        "本周" to "Week",
        "本月" to "Month",
        "本周结余" to "Net this week",
        "本周支出" to "Spent",
        "本周收入" to "Income",
        "本周笔数" to "Entries",
        "推荐给朋友" to "Share with friends",
        "我在用省钱搭子练财商，故事挺好玩的，推荐你试试！" to
            "I'm using TelnoNor to practice money skills — the stories are fun. Give it a try!",
        "用户协议" to "Terms of Service",
        "隐私政策" to "Privacy Policy",
        "语言" to "Language",
        "欢迎回来" to "Welcome back",
        "创建账号" to "Create account",
        "记好每一笔，存下每一分" to "Know your spending, grow your savings",
        "登录" to "Log in",
        "注册" to "Sign up",
        "手机号或邮箱" to "Phone or email",
        "密码" to "Password",
        "密码（≥8位，含大小写字母）" to "Password (8+ chars, upper & lower case)",
        "昵称" to "Nickname",
        "验证码" to "Code",
        "发送验证码" to "Send code",
        "发送中" to "Sending…",
        "注册并登录" to "Sign up & log in",
        "请稍候…" to "One sec…",
        "忘记密码？" to "Forgot password?",
        "登录即代表同意《用户协议》和《隐私政策》" to
            "By continuing, you agree to our Terms of Service and Privacy Policy",
        "请输入有效的手机号或邮箱" to "Enter a valid phone number or email",
        "密码至少 8 位，且需同时包含大写和小写字母" to
            "Password needs 8+ characters, with both UPPER and lower case letters",
        "请填写昵称" to "Pick a nickname first",
        "请先获取并填写验证码" to "Get and enter the code first",
        "出错了，请重试" to "Something went wrong — try again",
        "验证码发送失败" to "Couldn't send the code",
        "测试模式：验证码已自动填入" to "Test mode: code auto-filled",
        "验证码短信已发送，请查收" to "Code sent by SMS — check your messages",
        "验证码邮件已发送，请查收" to "Code sent — check your inbox",
        "用注册时的手机号或邮箱接收验证码，设置新密码。" to
            "Get a code via the phone or email you signed up with, then set a new password.",
        "新密码（≥8位，含大小写字母）" to "New password (8+ chars, upper & lower case)",
        "重置密码并登录" to "Reset & log in",
        "找回密码" to "Reset password",
        "取消" to "Cancel",
        "请填写验证码" to "Enter the code",
        "重置失败，请重试" to "Reset failed — try again",
        "跳过" to "Skip",
        "下一步" to "Next",
        "开始体验" to "Get started",
        "在真实情境里，练习每一次用钱选择" to "Practice money choices in real-life stories",
        "花了钱就记一下，三秒搞定，慢慢来就好" to "Spent something? Log it in three seconds. No pressure.",
        "存钱目标看得见" to "Watch your savings goals grow",
        "设个小目标，进度条一点点涨，存钱也有成就感" to
            "Set a small goal and enjoy the progress bar filling up.",
        "省钱搭子帮你出主意" to "Your buddy has your back",
        "哪里花多了、怎么省下来，搭子用大白话告诉你" to
            "Where the money leaks and how to plug it — in plain words.",
        "互 动 故 事" to "INTERACTIVE STORIES",
        "更 多" to "MORE",
        "已通关" to "Cleared",
        "故事里的钱都是模拟的，放心大胆做选择，做错了也只是长经验。" to
            "All money in stories is pretend — choose boldly, mistakes only earn you experience.",
        "认知图鉴" to "Codex",
        "还没有解锁图鉴" to "No cards unlocked yet",
        "去玩一个互动故事，通关后就能解锁对应的认知图鉴。" to
            "Play a story to the end to unlock its codex card.",
        "未 解 锁" to "LOCKED",
        "已解锁" to "Unlocked",
        "相关故事" to "Related story",
        "通关" to "Clear",
        "解锁" to "to unlock",
        "再玩一次" to "Play again",
        "完成" to "Done",
        "互动故事" to "Interactive stories",
        "情景里做决定" to "Decide in real scenarios",
        "跟着课程学" to "Learn step by step",
        "标记完成" to "Mark as done",
        "冲动消费" to "Impulse buying",
        "看到「限时」「打折」就心跳加速" to "Your heart races when you see “limited time” or “discount”",
        "明明能用却想换新的" to "You want a replacement even when the old one still works",
        "买完很快就后悔" to "You regret the purchase soon after buying it",
        "想买非必需品先等 24 小时" to "Wait 24 hours before buying anything non-essential",
        "买前问一句：没有它会怎样" to "Ask first: what happens if I don’t buy it?",
        "购物前列清单，只买清单上的" to "Make a shopping list and buy only what’s on it",
        "小额高频陷阱" to "The small-but-often trap",
        "单笔不贵，次数很多" to "Each purchase is cheap, but it happens often",
        "奶茶、外卖、零食随手就买" to "Boba, takeout, and snacks become automatic buys",
        "月底想不起钱花哪了" to "By month-end, you can’t remember where the money went",
        "把一个月的奶茶钱加起来看看" to "Add up a whole month of bubble-tea money and take a look",
        "用「次数」给自己定上限" to "Set a limit by number of times, not just by amount",
        "先存后花，省下的立刻存起来" to "Save first, then spend — move savings away immediately",
        "稳赚骗局" to "Guaranteed-profit scams",
        "承诺「稳赚不赔」「一个月翻倍」" to "It promises “guaranteed profit” or “double your money in a month”",
        "陌生人热情拉你「一起赚钱」" to "A stranger eagerly invites you to “make money together”",
        "要先交钱 / 发红包才有好处" to "You must pay upfront or send a red packet to get the reward",
        "凡是「稳赚」一律不信" to "Treat every “guaranteed profit” claim as suspicious",
        "不点陌生链接、不给验证码" to "Don’t tap unknown links or share verification codes",
        "拿不准先问信任的人" to "If you’re unsure, ask someone you trust first",
        "先花后存" to "Spend first, save later",
        "想着「月底有剩再存」" to "You plan to save whatever is left at month-end",
        "一分都剩不下" to "Nothing is left to save",
        "存钱目标总是停在原地" to "Your savings goal never moves",
        "发钱当天先存一小笔" to "Save a small amount the day money arrives",
        "金额不用大，能坚持最重要" to "The amount can be small — consistency matters most",
        "把存的钱放到不易动的地方" to "Put saved money somewhere harder to touch",
        "应急借款的代价" to "The cost of emergency borrowing",
        "「0 利息」「借钱秒到」很诱人" to "“0% interest” and “instant cash” look tempting",
        "只看今天能不能解决" to "You only focus on whether it solves today’s problem",
        "没算清要还多少" to "You haven’t calculated the full repayment",
        "借钱前先算清要还的总数" to "Before borrowing, calculate the total you must repay",
        "先比较有没有更省的办法" to "Compare whether there is a cheaper option first",
        "平时攒一笔小应急金" to "Build a small emergency fund ahead of time",
        "本月结余" to "Net this month",
        "总结与建议" to "Summary & advice",
        "本月支出" to "Spent",
        "本月收入" to "Income",
        "共" to "·",
        "笔" to "entries",
        "还没有记录" to "Nothing logged yet",
        "从今天开始，记录一次真实的消费选择。" to
            "Start today — log one real spending choice.",
        "发生了什么？（选填）" to "What happened? (optional)",
        "记一笔" to "Add entry",
        "花完之后，停三秒回顾一下——想记就记，跳过也没关系。" to
            "Take three seconds to reflect — log it if you like, skipping is fine too.",
        "记录这次选择" to "Log this choice",
        "记一次选择" to "Reflect",
        "钱花在哪儿" to "Where it went",
        "搭子帮你看看" to "Buddy's take",
        "正在分析你的花销…" to "Crunching your numbers…",
        "记账总结" to "Summary",
        "再分析一次" to "Analyze again",
        "本月笔数" to "Entries",
        "保存这一笔" to "Save this entry",
        "记录第一次选择" to "Log your first choice",
        "累计结余" to "All-time net",
        "保存" to "Save",
        "支出" to "Expense",
        "收入" to "Income",
        "记一笔收入" to "Save income",
        "记一笔支出" to "Save expense",
        "写一句备注（可选）" to "Add a note (optional)",
        "退格" to "Backspace",
        "改名" to "Rename",
        "名称" to "Name",
        "两到六个字，比如 运动、游戏" to "A short name, e.g. Sports, Games",
        "清空名称" to "Clear name",
        "已有账目不会被删除，只是没有分类。" to "Existing entries stay; they just lose this category.",
        "餐饮" to "Food",
        "交通" to "Transit",
        "学习" to "Study",
        "生活用品" to "Daily",
        "娱乐" to "Fun",
        "医疗" to "Health",
        "其他" to "Other",
        "正在连接…" to "Connecting…",
        "来自" to "From",
        "请求失败" to "Request failed",
        "注册失败，请重试" to "Sign-up failed — try again",
        "登录失败，请重试" to "Login failed — try again",
        "删除失败，请重试" to "Couldn't delete — try again",
        "陪你把每一次选择，变成更好的决定" to
            "Turning every choice into a better decision, together",
        "好的" to "OK",
        "你的数据已安全保存到你的账号，换个设备登录也能看到自己的记录。" to
            "Your data is saved to your account — log in on any device and pick up right where you left off.",
        "恢复默认数据？" to "Reset your data?",
        "恢复" to "Reset",
        "你记的账和故事进度会被清空。" to "Your entries and story progress will be wiped.",
        "这将永久删除你的账号和所有数据（记账、故事进度、挑战），且无法恢复。" to
            "This permanently deletes your account and all your data (entries, story progress, challenges). It cannot be undone.",
        "当前密码" to "Current password",
        "永久删除账号" to "Permanently delete account",
        "删除中" to "Deleting…",
        "删除" to "Delete",
        "进行中" to "Active",
        "累计省下" to "Total saved",
        "还没有进行中的挑战，下面挑一个开始吧" to
            "No active challenges yet — pick one below to get started",
        "推荐挑战" to "Recommended",
        "还没有完成的挑战，坚持打卡就能拿到第一个" to
            "None finished yet — keep checking in and your first badge will come",
        "挑战完成" to "Challenge complete",
        "今天已打卡" to "Checked in today",
        "挑战" to "Challenge",
        "今日打卡" to "Check in today",
        "开始" to "Start",
        "（未填写）" to "(not filled in)",
        "用着出问题了？在这里写一句话说明，然后把下面的诊断信息发给开发者，方便定位。" to
            "Something not working? Jot a quick note, then send the diagnostics below so the developer can track it down.",
        "有任何使用问题，也可邮件 help@contact.example" to
            "Questions? Email help@contact.example any time",
        "检测到上次有一次崩溃，已包含在报告里。" to
            "We noticed a crash last time — it's included in this report.",
        "描述一下问题（选填）" to "Describe the problem (optional)",
        "诊断信息（会一起发送）" to "Diagnostics (sent along with it)",
        "发送诊断报告" to "Send report",
        "已复制 ✓" to "Copied ✓",
        "复制诊断信息" to "Copy diagnostics",
        "清除崩溃记录" to "Clear crash record",
        "练习沙盘" to "Practice arena",
        "反复练「想要还是需要」的冷静一秒" to "Drill that one-second pause: want or need?",
        "配套视频" to "Video",
        "视频" to "video",
        "识别信号" to "Warning signs",
        "应对动作" to "What to do",
        "重点" to "Key points",
        "学生例子" to "Student example",
        "今天的小任务" to "Today's mini-task",
        "已完成 · 取消标记" to "Done · tap to unmark",
        "开始游戏" to "Start",
        "看看结果" to "See the results",
        "继续" to "Continue",
        "做得好" to "What went well",
        "可以更好" to "Could be better",
        "养成习惯" to "Habit to build",
        "余额" to "Balance",
        "心情" to "Mood",
        "健康" to "Health",
        "信用" to "Credit",
        "风险" to "Risk",
        "好" to "Good",
        "一般" to "OK",
        "低落" to "Low",
        "低" to "Low",
        "中" to "Mid",
        "高" to "High",
        "这是需要，还是想要？" to "Need, or want?",
        "提前想好的，还是临时决定？" to "Planned, or spur of the moment?",
        "是什么影响了你？" to "What nudged you?",
        "花完之后感觉怎么样？" to "How did it feel afterwards?",
        "需要" to "Need",
        "想要" to "Want",
        "不确定" to "Not sure",
        "计划内" to "Planned",
        "计划外" to "Unplanned",
        "同学" to "Friends",
        "平台广告" to "Ads",
        "限时优惠" to "Flash deal",
        "情绪" to "Mood swing",
        "家庭需要" to "Family need",
        "值得" to "Worth it",
        "后悔" to "Regret",
        "哎呀，刚才没连上 AI 😅 点下方「再分析一次」我再帮你看看。" to
            "Oops, couldn't reach the AI 😅 Tap \"Analyze again\" below and I'll take another look.",
        "预算入门" to "Budgeting 101",
        "记账习惯" to "Logging habits",
        "储蓄目标" to "Saving goals",
        "消费提醒" to "Smart spending",
        "基础金融安全" to "Money safety basics",
        "简单" to "Easy",
        "中等" to "Medium",
        "入门" to "Starter",
        "进阶" to "Advanced",
        "3 天不点外卖" to "3 days, no takeout",
        "连续 3 天自己吃食堂，省下外卖钱" to
            "Eat at the canteen 3 days straight and bank the delivery money",
        "中午去食堂，晚上煮个面，省下的外卖钱当天就存进目标。" to
            "Canteen at noon, noodles at night — bank the savings the same day.",
        "3 天不买奶茶" to "3 days, no bubble tea",
        "馋的时候先喝口水等十分钟" to "When the craving hits, sip some water and wait ten minutes",
        "把奶茶换成自带水或便利店饮料，省下的钱看得见。" to
            "Swap bubble tea for your own bottle — you'll see the savings add up.",
        "7 天记账挑战" to "7-day logging streak",
        "连续 7 天，每天至少记一笔" to "Log at least one entry a day, 7 days running",
        "付完款马上记，三秒搞定，别等晚上才回忆。" to
            "Log right after you pay — three seconds now beats guessing tonight.",
        "交通省钱挑战" to "Cheap commute challenge",
        "5 天用走路 / 骑车 / 公交代替打车" to "Walk, bike or bus instead of ride-hailing for 5 days",
        "3 公里内走路或骑共享单车，远的坐公交地铁，不打车。" to
            "Under 3 km, walk or grab a shared bike; farther, bus or metro — no taxis.",
        "零食预算挑战" to "Snack budget challenge",
        "一周零食花费控制在 ¥30 内" to "Keep a week of snacks under ¥30",
        "给零食定个一周上限，买之前先看看还剩多少额度。" to
            "Set a weekly snack cap and check what's left before you buy.",
        "本周娱乐 ¥50 挑战" to "¥50 fun-budget week",
        "这一周娱乐花费不超过 ¥50" to "Keep this week's fun spending under ¥50",
        "把娱乐花费记下来，到 ¥50 就停，剩下的留到下周。" to
            "Track your fun spending, stop at ¥50, and roll the rest into next week.",
        "7 天不冲动消费" to "7 days, no impulse buys",
        "想买非必需品先等一天再决定" to "Want a non-essential? Sleep on it for a day first",
        "想买的非必需品先放购物车，等 24 小时再决定。" to
            "Park non-essentials in the cart and decide after 24 hours.",
        "重要" to "Must-know",
        "预算管理" to "Budgeting",
        "金融安全" to "Money safety",
        "应急与借款" to "Emergencies & borrowing",
        "隐藏规则" to "Hidden rules",
        "人情与消费" to "Social spending",
        "人情与信用" to "Friends & credit",
        "借贷与利息" to "Loans & interest",
        "收入与规划" to "Income & planning",
        "消费决策" to "Spending decisions",
        "自我投资" to "Investing in yourself",
        "2分钟" to "2 min",
        "4分钟" to "4 min",
        "5分钟" to "5 min",
        "已存" to "Saved",
        "在手" to "In hand",
        "饭卡" to "Meal card",
        "需要更新" to "Update required",
        "有新版本" to "Update available",
        "去更新" to "Update now",
        "稍后再说" to "Later",
        "发现新版本，建议更新以获得更好体验。" to
            "A new version is available — update for the best experience.",
        "请更新到最新版本后继续使用。" to
            "Please update to the latest version to continue."
    )

    /**
     * English translations of backend error `code`s, keyed by the server's
     * error code. See [apiMessage].
     */
    val enErrors: Map<String, String> = mapOf(
        "THREAD_NOT_FOUND" to "This feedback isn't available",
        "THREAD_FULL" to "This conversation is full — please send a new feedback",
        "BAD_CREDENTIALS" to "Wrong account or password",
        "RATE_LIMITED" to "Too many attempts — try again later",
        "VALIDATION_ERROR" to "Please check what you entered",
        "CONFLICT" to "This account already exists — just log in",
        "SEND_FAILED" to "Couldn't send the code — try again later",
        "NETWORK" to "Can't reach the server — check your connection",
        "AI_BUSY" to "The AI is busy — try again in a moment",
        "AI_FALLBACK" to "The AI is busy — try again in a moment",
        "INTERNAL_ERROR" to "Server hiccup — try again later"
    )

    /**
     * The user-facing message to show for an API failure. In English, prefers the
     * mapped string for the backend error [code] (falling back to [fallback] for
     * unmapped codes); in Chinese, always returns [fallback].
     */
    fun apiMessage(code: String, fallback: String): String {
        // The language check comes first, so in Chinese mode enErrors is never read and the
        // caller's fallback is shown verbatim, even for codes enErrors knows. Example:
        // apiMessage("RATE_LIMITED", msg) returns msg in Chinese and "Too many attempts — try
        // again later" in English. The fallback is never passed through tr, so when the code is
        // unmapped its text is shown as is in both languages.
        if (!BBLang.isEN) return fallback
        // Codes are matched exactly and case-sensitively, so "rate_limited", or a code with extra
        // spaces, gets the fallback. Several codes may share one message: AI_BUSY and AI_FALLBACK
        // both give "The AI is busy — try again in a moment". Only the code is looked up here,
        // never the fallback text, so en and contentEN play no part. bbApiMessage reaches this
        // only for an ApiError. For a null error or any other Throwable it returns null without
        // calling apiMessage.
        return enErrors[code] ?: fallback
    }
}
