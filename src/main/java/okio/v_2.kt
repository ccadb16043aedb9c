package okio

import java.io.File
import okio.internal.c_2

class v_2(bytes: ByteString) : Comparable<v_2> {

    @JvmField
    val a: ByteString = bytes

    // Splits the path after its root into the segments between '/' or '\' separators.
    fun a(): ArrayList<ByteString> {
        val result = arrayListOf<ByteString>()
        var start = c_2.a(this)
        // When c_2.a returns -1, splitting starts at index 0. A backslash at the returned index is
        // skipped so it does not yield an empty first segment.
        if (start == -1) start = 0 else if (start < a.size && a[start].toInt() == '\\'.code) start++

        var segStart = start
        for (i in start until a.size) {
            if (a[i].toInt() == '/'.code || a[i].toInt() == '\\'.code) {
                result.add(a.substring(segStart, i))
                segStart = i + 1
            }
        }

        // A trailing separator adds no empty last segment: from start 0, "a/b/" gives [a, b].
        if (segStart < a.size) {
            result.add(a.substring(segStart, a.size))
        }
        return result
    }

    // Returns the enclosing path, or null when there is none.
    fun b(): v_2? {
        if (a == c_2.d || a == c_2.a || a == c_2.b) return null
        if (a.endsWith(c_2.e) && (a.size == 2 || a.rangeEquals(a.size - 3, c_2.a, 0, 1) || a.rangeEquals(a.size - 3, c_2.b, 0, 1))) return null

        var lastSlashIdx = a.lastIndexOf(c_2.a)
        // c_2.b is searched only when c_2.a does not occur at all.
        if (lastSlashIdx == -1) lastSlashIdx = a.lastIndexOf(c_2.b)

        return when {
            // With a drive letter and the last separator at index 2, the parent is the first 3
            // bytes. A path of exactly those 3 bytes has no parent.
            lastSlashIdx == 2 && d() != null -> if (a.size == 3) null else v_2(a.substring(0, 3))
            lastSlashIdx == 1 && a.startsWith(c_2.b) -> null
            // A drive letter with no separator, as in "C:x", has parent "C:". "C:" alone has none.
            lastSlashIdx == -1 && d() != null -> if (a.size == 2) null else v_2(a.substring(0, 2))
            lastSlashIdx == -1 -> v_2(c_2.d)
            lastSlashIdx == 0 -> v_2(a.substring(0, 1))
            else -> v_2(a.substring(0, lastSlashIdx))
        }
    }

    // Resolves the given child path against this path.
    fun c(child: String): v_2 {
        val buffer = Buffer().apply { writeUtf8(child) }
        return c_2.b(this, c_2.d(buffer, false), false)
    }

    override fun compareTo(other: v_2): Int {
        return a.compareTo(other.a)
    }

    // Returns the drive letter when the path starts with one, as in "C:".
    fun d(): Char? {
        // Any path containing c_2.a is never treated as having a drive letter.
        if (a.indexOf(c_2.a) != -1 || a.size < 2 || a[1].toInt() != ':'.code) return null
        val c = a[0].toInt().toChar()
        return if (c in 'a'..'z' || c in 'A'..'Z') c else null
    }

    override fun equals(other: Any?): Boolean {
        return other is v_2 && other.a == a
    }

    override fun hashCode(): Int {
        return a.hashCode()
    }

    override fun toString(): String {
        return a.utf8()
    }

    companion object {
        @JvmField
        val b: String = File.separator
    }
}
