/*
 * Pins down how okio's Path parses text: toPath accepts both slash and backslash, keeps the root
 * apart from the segments, and treats a letter followed by a colon as a drive. Each assertion
 * compares two parsed paths, so both sides go through the same parsing.
 */
package okio

import okio.Path.Companion.toPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** okio's Path: segments, parent, resolve and drive letter. */
class PathRulesTest {
    private fun path(text: String) = text.toPath()

    private fun segments(text: String) = path(text).segments

    @Test
    fun segmentsSkipTheRootAndATrailingSeparator() {
        assertEquals(listOf("a", "b"), segments("a/b/"))
        assertEquals(listOf("a", "b"), segments("/a\\b"))
        assertEquals(listOf("x"), segments("C:\\x"))
        // A leading double backslash makes the server name part of the root, so only share remains
        // as a segment.
        assertEquals(listOf("share"), segments("\\\\server\\share"))
    }

    @Test
    fun parentStopsAtTheRoot() {
        assertEquals(path("/a"), path("/a/b").parent)
        assertEquals(path("/"), path("/a").parent)
        assertEquals(path("."), path("a").parent)
        assertEquals(path("C:\\"), path("C:\\a").parent)
        // C:x has a drive but no separator after it, so its parent is the bare drive C:.
        assertEquals(path("C:"), path("C:x").parent)
        // The input doubles as the assertion message, so a failure names the root that
        // unexpectedly had a parent.
        for (root in listOf("/", ".", "..", "a/..", "C:\\", "C:", "\\\\server")) assertNull(root, path(root).parent)
    }

    @Test
    fun resolveJoinsRelativeChildrenOnly() {
        assertEquals(path("/a/b"), path("/a") / "b")
        assertEquals(path("/b"), path("/") / "b")
        assertEquals(path("C:\\a\\b"), path("C:\\a") / "b")
        // An absolute child replaces the base instead of being appended, and so does a child with
        // a drive.
        assertEquals(path("/x"), path("/a") / "/x")
        assertEquals(path("D:\\y"), path("a") / "D:\\y")
    }

    @Test
    fun driveLetterIsALetterAndColonWithoutSlash() {
        assertEquals('C', path("C:\\a").volumeLetter)
        assertEquals('c', path("c:").volumeLetter)
        assertNull(path("1:").volumeLetter)
        // Only a backslash after the colon counts here, so C:/a yields no letter.
        assertNull(path("C:/a").volumeLetter)
        assertNull(path("a").volumeLetter)
    }
}
