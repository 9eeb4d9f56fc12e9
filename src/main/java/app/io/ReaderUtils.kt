/*
 * Reader extensions that stream all characters into a Writer or a String through a fixed char
 * buffer.
 */
package app.io

import java.io.IOException
import java.io.Reader
import java.io.StringWriter
import java.io.Writer

@Throws(IOException::class)
fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
  var charsCopied: Long = 0
  val buffer = CharArray(bufferSize)
  var chars = read(buffer)
  while (chars >= 0) {
    out.write(buffer, 0, chars)
    charsCopied += chars
    chars = read(buffer)
  }
  return charsCopied
}

@Throws(IOException::class)
fun Reader.readText(): String {
  val sw = StringWriter()
  copyTo(sw)
  return sw.toString()
}
