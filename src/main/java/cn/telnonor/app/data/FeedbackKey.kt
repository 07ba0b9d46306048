/*
 * Makes and checks client keys: 32 random bytes written as 64 lowercase hex characters.
 */
package cn.telnonor.app.data

import java.security.SecureRandom

/** 反馈客户端 key。 */
object FeedbackKey {

    /**
     * Null, uppercase or wrong-length keys fail.
     */
    fun isValid(value: String?): Boolean = value != null && Regex("[0-9a-f]{64}").matches(value)

    /** 生成一枚新 key —— 32 字节 CSPRNG，小写十六进制。 */
    fun generate(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // Masking with 0xff keeps negative bytes at two digits, e.g. -1 becomes ff.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
