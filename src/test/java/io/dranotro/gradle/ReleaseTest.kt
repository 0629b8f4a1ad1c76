/*
 * Runs releaseFree against a local upload server, with validation set to fail and the prompt
 * answered "yes". It checks from the printed "> Task" lines that validation, the prompt, the
 * upload and the tag run in that order, and then that the tag exists.
 */
package io.dranotro.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReleaseTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `validates, prompts, uploads and tags in that order`() {
        withUploadServer("secret", root.resolve("uploads")) { url ->
            val app = App(root.resolve("project"))

            val output = app.project(FAIL + upload(url) + GIT).run("releaseFree", input = "yes\n")
            val ran = Regex("> Task :(\\w+)").findAll(output).map { it.groupValues[1] }
                .filter { it in listOf("validateGitRepository", "readPrompt", "uploadFree", "tagFree", "releaseFree") }
            assertEquals(listOf("validateGitRepository", "readPrompt", "uploadFree", "tagFree", "releaseFree"), ran.toList())
            assertEquals("tag", app.git("cat-file", "-t", "free/7_1.2.0"))
        }
    }
}
