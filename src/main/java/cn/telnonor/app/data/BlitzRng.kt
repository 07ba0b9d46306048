/*
 * Deterministic pseudo-random generator: the seed string is hashed once into a 64-bit state that
 * each call advances and mixes, so equal seeds always yield equal sequences.
 */
package cn.telnonor.app.data

class BlitzRng(seed: String) {
    private var state: Long

    init {
        // FNV-1a hash of the seed bytes
        var hash = -0x340d631b7bdddcdbL
        for (byte in seed.toByteArray(Charsets.UTF_8)) {
            hash = (hash xor byte.toLong().and(0xffL)) * 0x100000001b3L
        }
        // A zero hash is replaced by a fixed nonzero start.
        state = hash.takeIf { it != 0L } ?: -0x61c8864680b583ebL
    }

    // SplitMix64 step
    fun next(): ULong {
        state += -0x61c8864680b583ebL
        var z = state
        z = (z xor z.ushr(30)) * -0x40a7b892e31b1a47L
        z = (z xor z.ushr(27)) * -0x6b2fb644ecceee15L
        return (z xor z.ushr(31)).toULong()
    }

    /**
     * Keeps the top 53 bits and divides by 2^53, giving values in [0, 1).
     */
    fun unit(): Double = (next() shr 11).toDouble() / 9_007_199_254_740_992.0
}
