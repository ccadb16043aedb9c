package okio.internal

import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.v_2

/** The separators, dot names and root/resolve steps that okio.v_2 (a copy of okio's Path) calls. */
object c_2 {
    val a: ByteString = "/".encodeUtf8()
    val b: ByteString = "\\".encodeUtf8()
    val d: ByteString = ".".encodeUtf8()
    val e: ByteString = "..".encodeUtf8()

    /**
     * The index where the path's root ends, or -1 when it has none: 1 after "/" or "\", 2 after "C:", 3 after "C:\",
     * and for "\\server\share" the index of the backslash after the server name.
     */
    fun a(path: v_2): Int {
        val bytes = path.a
        if (bytes.size == 0) return -1
        if (bytes[0] == '/'.code.toByte()) return 1
        if (bytes[0] == '\\'.code.toByte()) {
            if (bytes.size > 2 && bytes[1] == '\\'.code.toByte()) {
                val end = bytes.indexOf(b, 2)
                return if (end == -1) bytes.size else end
            }
            return 1
        }
        if (path.d() != null) return if (bytes.size > 2 && bytes[2] == '\\'.code.toByte()) 3 else 2
        return -1
    }

    /** Resolves child against parent: a child with a root or a drive letter stands alone, else it joins the parent. */
    fun b(parent: v_2, child: v_2, normalize: Boolean): v_2 {
        if (a(child) != -1 || child.d() != null) return child
        val slash = slash(parent) ?: slash(child) ?: v_2.b.encodeUtf8()
        val buffer = Buffer().write(parent.a)
        if (parent.a.size > 0 && !parent.a.endsWith(a) && !parent.a.endsWith(b)) buffer.write(slash)
        buffer.write(child.a)
        return d(buffer, normalize)
    }

    /** The path of the buffer's bytes. v_2 keeps paths as written: it passes normalize = false, the only form here. */
    fun d(buffer: Buffer, normalize: Boolean): v_2 = v_2(buffer.readByteString())

    private fun slash(path: v_2): ByteString? = when {
        path.a.indexOf(a) != -1 -> a
        path.a.indexOf(b) != -1 -> b
        else -> null
    }
}
