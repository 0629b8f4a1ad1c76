/*
 * Checks which tasks the plugin registers, and when. Projects come from the example's App or
 * gradleProject, are evaluated, and are compared by the names of their tasks in PLUGIN_GROUP. The
 * flavored projects from applyBuildScript get one upload, tag and release task per flavor. Upload
 * and release appear only with upload settings, and tag only with git settings. The tests also
 * check the error raised without the Android application plugin and the dependency on the Google
 * services task.
 */
package io.dranotro.gradle

import com.android.build.api.dsl.ApplicationExtension
import io.dranotro.example.evaluate
import io.dranotro.example.gradleProject
import java.io.File
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class PluginTest {
    @TempDir
    lateinit var root: File

    /**
     * A sorted set makes the checks independent of registration order and lets them compare equal
     * to sortedSetOf.
     */
    private val Project.dranotroTasks get() = tasks.filter { it.group == PLUGIN_GROUP }.map { it.name }.toSortedSet()

    @Test
    fun `wires the dranotro tasks for release variants`() {
        val project = App(root).project(upload() + GIT)

        assertEquals(
            sortedSetOf(
                "validateGitRepository", "bumpVersion",
                "uploadFree", "uploadPaid", "tagFree", "tagPaid", "releaseFree", "releasePaid"
            ),
            project.dranotroTasks
        )
        // readPrompt is outside PLUGIN_GROUP, because the exact set above leaves it out, so it is
        // looked up by name.
        assertTrue(project.tasks.findByName("readPrompt") != null)
    }

    @Test
    fun `wires upload and release only with upload set, tag only with git set`() {
        val app = App(root)
        assertEquals(sortedSetOf("validateGitRepository", "bumpVersion", "tagFree", "tagPaid"), app.project(GIT).dranotroTasks)
        assertEquals(
            sortedSetOf("validateGitRepository", "bumpVersion", "uploadFree", "uploadPaid", "releaseFree", "releasePaid"),
            app.project(upload()).dranotroTasks
        )
    }

    @Test
    fun `names the tasks Main without flavors`() {
        // Built by hand rather than through applyBuildScript, so no flavors are declared and the
        // tasks take the Main suffix.
        val project = gradleProject(root)
        project.plugins.apply("com.android.application")
        project.plugins.apply("io.dranotro.gradle")
        project.extensions.configure(ApplicationExtension::class.java) {
            namespace = "io.dranotro.example"
            compileSdk = 33
        }
        project.extensions.configure(Extension::class.java) {
            upload { postUrl.set("http://127.0.0.1:9/upload"); authorization.set("secret") }
            git { name.set("Dev"); email.set("dev@localhost") }
        }
        evaluate(project)

        assertTrue(project.dranotroTasks.containsAll(listOf("uploadMain", "tagMain", "releaseMain")), "${project.dranotroTasks}")
    }

    @Test
    fun `evaluation fails without the Android application plugin`() {
        val project = gradleProject(root)
        project.plugins.apply("io.dranotro.gradle")

        // The expected message may sit on any cause in the chain, so every cause is searched.
        val error = assertThrows<Exception> { evaluate(project) }
        assertTrue(
            generateSequence<Throwable>(error) { it.cause }.any { it.message?.startsWith("The Android Gradle application plugin must be applied") == true },
            "$error"
        )
    }

    @Test
    fun `merging resources waits for the Google services task where that plugin is applied`() {
        val app = App(root)
        // An empty JSON object is enough, because applyBuildScript applies the Google services
        // plugin only when this file exists.
        app.dir.resolve("google-services.json").writeText("{}")
        val project = app.project(emptyMap())

        // The Google services plugin already feeds its output to resources: the plugin's own wiring is the
        // declared dependency.
        val merge = project.tasks.getByName("mergeFreeReleaseResources")
        // Each entry is matched by its provider name, and entries that are not TaskProviders fail
        // the cast and are skipped.
        assertTrue(merge.dependsOn.any { (it as? TaskProvider<*>)?.name == "processFreeReleaseGoogleServices" }, "${merge.dependsOn}")
    }
}
