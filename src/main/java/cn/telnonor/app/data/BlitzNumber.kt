package cn.telnonor.app.data

import java.math.BigDecimal

/**
 * Renders a number compact: trailing zeros are dropped and no exponent
 * notation is used, so 30000.0 comes out as "30000" and never "3E+4".
 */
fun blitzNumber(value: Double): String =
    BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
