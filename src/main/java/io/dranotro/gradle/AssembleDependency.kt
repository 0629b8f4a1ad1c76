/*
 * Invoked as a deferred block, it makes the Upload task depend on the variant's assemble task, so
 * uploading builds the artifact first.
 */
package io.dranotro.gradle

import io.dranotro.gradle.tasks.Upload
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal class AssembleDependency(
    private val task: TaskProvider<Upload>,
    private val project: Project,
    private val variantCap: String,
) : () -> Unit {
    override fun invoke() {
        task.configure {
            // For variantCap "Release" this looks up "assembleRelease", and only when the Upload
            // task is configured.
            val assembleProvider = project.tasks.named("assemble$variantCap")
            dependsOn(assembleProvider)
        }
    }
}
