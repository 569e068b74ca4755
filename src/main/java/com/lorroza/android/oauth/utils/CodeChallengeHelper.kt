/*
 * Computes an S256 code challenge. The verifier's bytes are hashed with SHA-256, and the 32-byte
 * digest is Base64url-encoded with no padding or line breaks, which gives a 43-character string. A
 * missing algorithm or charset is rethrown unchecked, so callers do not have to handle checked
 * exceptions.
 */
package com.lorroza.android.oauth.utils

import android.support.annotation.VisibleForTesting
import android.util.Base64

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal class CodeChallengeHelper {

    companion object {
        /**
        * Method to implement S256 hashing portion of OAuth spec
        * @param codeVerifier string that we'll be hashing
        * @return hashed string
        */
        fun s256(codeVerifier: String): String {
            try {
                val sha256Digester = MessageDigest.getInstance("SHA-256")
                // Latin-1 turns each character into exactly one byte, so an ASCII verifier, such
                // as one from RandomStringGenerator, hashes as its plain ASCII bytes.
                sha256Digester.update(codeVerifier.toByteArray(Charset.forName("ISO_8859_1")))
                val digestBytes = sha256Digester.digest()
                return base64UrlEncode(digestBytes)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException(e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e)
            }
        }

        @VisibleForTesting
        fun base64UrlEncode(arg: ByteArray): String {
            // URL_SAFE uses '-' and '_' instead of '+' and '/', NO_PADDING drops the trailing '=',
            // and NO_WRAP stops line breaks being added.
            return Base64.encodeToString(arg, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
    }
}
