package okio

import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** okio.v_2 (a copy of okio's Path): segments, parent, resolve and drive letter. */
class PathRulesTest {
    private fun path(text: String) = v_2(text.encodeUtf8())

    private fun segments(text: String) = path(text).a().map { it.utf8() }

    @Test
    fun segmentsSkipTheRootAndATrailingSeparator() {
        assertEquals(listOf("a", "b"), segments("a/b/"))
        assertEquals(listOf("a", "b"), segments("/a\\b"))
        assertEquals(listOf("x"), segments("C:\\x"))
        assertEquals(listOf("share"), segments("\\\\server\\share"))
    }

    @Test
    fun parentStopsAtTheRoot() {
        assertEquals(path("/a"), path("/a/b").b())
        assertEquals(path("/"), path("/a").b())
        assertEquals(path("."), path("a").b())
        assertEquals(path("C:\\"), path("C:\\a").b())
        assertEquals(path("C:"), path("C:x").b())
        for (root in listOf("/", ".", "..", "a/..", "C:\\", "C:", "\\\\server")) assertNull(root, path(root).b())
    }

    @Test
    fun resolveJoinsRelativeChildrenOnly() {
        assertEquals(path("/a/b"), path("/a").c("b"))
        assertEquals(path("/b"), path("/").c("b"))
        assertEquals(path("C:\\a\\b"), path("C:\\a").c("b"))
        assertEquals(path("/x"), path("/a").c("/x"))
        assertEquals(path("D:\\y"), path("a").c("D:\\y"))
    }

    @Test
    fun driveLetterIsALetterAndColonWithoutSlash() {
        assertEquals('C', path("C:\\a").d())
        assertEquals('c', path("c:").d())
        assertNull(path("1:").d())
        assertNull(path("C:/a").d())
        assertNull(path("a").d())
    }
}
