/*
 * Checks validateGitRepository on App's repository. It covers the allowed branches, uncommitted
 * changes and a master ahead of origin, and checks that log() prints the message that fail()
 * throws.
 */
package io.dranotro.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ValidateGitRepositoryTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `a branch other than dev or master fails under fail() and is only logged under log()`() {
        val app = App(root)
        app.git("checkout", "-q", "-b", "feature")
        val message = "Your current branch 'feature' is not valid\nAllowed branches: dev, master"

        val error = assertThrows<Exception> { app.project(FAIL).run("validateGitRepository") }
        assertEquals(message, error.message)
        // Under log(), the same message is printed and the run returns normally.
        assertTrue(message in app.project(mapOf("DRANOTRO_VALIDATE" to "log")).run("validateGitRepository"))
    }

    @Test
    fun `uncommitted changes and a master that differs from origin fail, a clean one passes`() {
        val app = App(root)
        // One project is reused, and each run sees the repository as it is then, so changes made
        // between runs change the result.
        val project = app.project(FAIL)
        project.run("validateGitRepository")

        app.dir.resolve("build.gradle.kts").appendText("// changed\n")
        assertEquals("You have uncommited changes", assertThrows<Exception> { project.run("validateGitRepository") }.message)

        // Committing clears the uncommitted change but leaves master one commit ahead of
        // origin/master, which App pushed at creation.
        app.git("commit", "-q", "-a", "-m", "Not pushed")
        assertEquals(
            "Your current branch 'master' is not identical with 'origin/master'",
            assertThrows<Exception> { project.run("validateGitRepository") }.message
        )
    }
}
