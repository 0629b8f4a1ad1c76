/*
 * Deferred block that orders the Tag task after the variant's assemble task without forcing
 * assemble to run.
 */
package io.dranotro.gradle

import io.dranotro.gradle.tasks.Tag
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal class AssembleMustRunAfter(
    private val task: TaskProvider<Tag>,
    private val project: Project,
    private val variantCap: String,
) : () -> Unit {
    override fun invoke() {
        task.configure {
            val assembleProvider = project.tasks.named("assemble$variantCap")
            // mustRunAfter only orders the two tasks, so running Tag on its own does not trigger
            // assemble.
            mustRunAfter(assembleProvider)
        }
    }
}
