package com.lorroza.android.oauth.utils

import java.security.SecureRandom
import java.util.Locale

internal class RandomStringGenerator
/**
 * Constructs a new [RandomStringGenerator] object

 * @param length specifies length of string to generate, must be at least [.MIN_STRING_LEN] characters
 * *
 * @throws IllegalArgumentException if length < [.MIN_STRING_LEN]
 */
@JvmOverloads constructor(length: Int = MIN_STRING_LEN) {

    private val buf: CharArray
    private val random: SecureRandom

    init {
        // Lengths under 30 are rejected; the default is exactly 30.
        if (length < MIN_STRING_LEN) throw IllegalArgumentException()
        buf = CharArray(length)
        random = SecureRandom()
    }

    fun nextString(): String {
        val length = buf.size
        (0..length - 1)
                .forEach { buf[it] = ALL_CHARS[random.nextInt(ALL_CHARS.size)] }
        return String(buf)
    }

    companion object {
        private val MIN_STRING_LEN = 30
        private val DIGITS = "0123456789"
        private val UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        private val LOWER = UPPER.toLowerCase(Locale.ENGLISH)
        /**
         * 62 letters and digits, each drawn uniformly, so 30 characters give about 178 bits.
         */
        private val ALL_CHARS = (UPPER + LOWER + DIGITS).toCharArray()
    }
}
