/*
 * Checks tagFree's annotated tag name: the optional prefix, the flavor, version code 7 and version
 * name 1.2.0 from App's build script.
 */
package io.dranotro.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TagTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `adds an annotated tag of prefix, flavor, version code and name`() {
        val app = App(root)

        app.project(GIT + ("DRANOTRO_TAG_PREFIX" to "rel")).run("assembleFreeRelease", "tagFree")
        assertEquals("tag", app.git("cat-file", "-t", "rel/free/7_1.2.0"))

        // Without DRANOTRO_TAG_PREFIX, the name has no prefix segment.
        app.project(GIT).run("assembleFreeRelease", "tagFree")
        assertEquals("tag", app.git("cat-file", "-t", "free/7_1.2.0"))
    }
}
