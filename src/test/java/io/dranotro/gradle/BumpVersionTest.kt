/*
 * Checks the bumpVersion task on a fresh App. Each run takes a --scheme option, rewrites the four
 * version lines of build.gradle.kts and, where git settings are given, commits the change. The
 * first test reuses one project, so each run starts from what the run before it wrote.
 */
package io.dranotro.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BumpVersionTest {
    @TempDir
    lateinit var root: File

    /**
     * Matches the four lines App writes, in the same order and with the trailing newline, so one
     * whole-file comparison checks every value.
     */
    private fun versionLines(major: Int, minor: Int, patch: Int, build: Int) =
        "val versionMajor = $major\nval versionMinor = $minor\nval versionPatch = $patch\nval versionBuild = $build\n"

    @Test
    fun `rewrites the version lines and commits them, a missing build becoming 0 and a wrong scheme changing nothing`() {
        val app = App(root)
        val buildScript = app.dir.resolve("build.gradle.kts")
        val project = app.project(GIT)

        // "2.10.4+15" gives major 2, minor 10, patch 4 and build 15, and the commit subject names
        // the build.
        project.run("bumpVersion", options = mapOf("scheme" to "2.10.4+15"))
        assertEquals(versionLines(2, 10, 4, 15), buildScript.readText())
        assertEquals("Bump version to 2.10.4 Build 15 (:)", app.git("log", "-1", "--format=%s"))
        assertEquals("", app.git("status", "--porcelain"))

        project.run("bumpVersion", options = mapOf("scheme" to "3.0.1"))
        // "3.0.1" has no build part, so versionBuild becomes 0 and the subject leaves out "Build".
        assertEquals(versionLines(3, 0, 1, 0), buildScript.readText())
        assertEquals("Bump version to 3.0.1 (:)", app.git("log", "-1", "--format=%s"))

        project.run("bumpVersion", options = mapOf("scheme" to "1.2"))
        // "1.2" has no patch, so the file stays as the 3.0.1 run left it.
        assertEquals(versionLines(3, 0, 1, 0), buildScript.readText())
    }

    @Test
    fun `without git the file changes and nothing is committed`() {
        val app = App(root)

        // An empty environment sets no git name or email, so the file changes but nothing is
        // committed, and git status shows the file as modified.
        app.project(emptyMap()).run("bumpVersion", options = mapOf("scheme" to "2.0.0+1"))
        assertEquals(versionLines(2, 0, 0, 1), app.dir.resolve("build.gradle.kts").readText())
        assertEquals("M build.gradle.kts", app.git("status", "--porcelain"))
    }
}
