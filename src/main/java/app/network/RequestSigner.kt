/*
 * Reads streams as UTF-8 text and builds the per-call token for HttpJsonClient from a SHA-256
 * digest of a 10-minute time bucket and the function name.
 */
package app.network

import app.io.readText
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.text.Charsets.UTF_8

object RequestSigner {
  private val digest = MessageDigest.getInstance("SHA-256")
  var debugEnabled: Boolean = false
    private set

  @Throws(IOException::class)
  fun readStream(input: InputStream): String =
    input.use { InputStreamReader(it, UTF_8).readText() }

  @JvmStatic
  fun sign(functionName: String): String {
    // Base-8 bucket index: at 6000000 ms it is 10, written "12", which gives "12::name".
    val timeIndex = (System.currentTimeMillis() /
                     (1000L * 60 * 10)).toString(8) // 10 min interval
    val plainText = "$timeIndex::$functionName"

    // A shared MessageDigest keeps state, so calls are serialized on it.
    val signature = synchronized(digest) { digest.digest(plainText.toByteArray(UTF_8)) }
    return foldChecksum(signature)
  }

  /**
   * Little-endian: byte i lands at bit 8*i, so [0x01, 0x02] gives 513. A 4-byte chunk whose last
   * byte has its top bit set turns negative in the Int.
   */
  private fun ByteArray.toLong(): Long {
    var result = 0
    for (i in this.indices) {
      result = result or ((this[i].toInt() and 0xFF) shl (8 * i))
    }
    return result.toLong()
  }

  /**
   * Sums the 32-byte digest as eight 4-byte chunks and returns the absolute value in base 32.
   */
  private fun foldChecksum(array: ByteArray): String {
    var digest = 0L
    for (offset in array.indices step 4) {
      digest += array.copyOfRange(offset, minOf(offset + 4, array.size)).toLong()
    }
    return abs(digest).toString(32)
  }
}
