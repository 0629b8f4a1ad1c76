package io.dranotro.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `wires the dranotro tasks for release variants`() {
        val project = App(root).project(UPLOAD + GIT)

        val names = project.tasks.filter { it.group == PLUGIN_GROUP }.map { it.name }.toSortedSet()
        assertEquals(
            sortedSetOf(
                "validateGitRepository", "bumpVersion",
                "uploadFree", "uploadPaid", "tagFree", "tagPaid", "releaseFree", "releasePaid"
            ),
            names
        )
        assertTrue(project.tasks.findByName("readPrompt") != null)
    }

    companion object {
        val UPLOAD = mapOf("DRANOTRO_UPLOAD_URL" to "http://127.0.0.1:9/upload", "DRANOTRO_UPLOAD_AUTHORIZATION" to "secret")
        val GIT = mapOf("DRANOTRO_GIT_NAME" to "Dev", "DRANOTRO_GIT_EMAIL" to "dev@localhost")
    }
}
