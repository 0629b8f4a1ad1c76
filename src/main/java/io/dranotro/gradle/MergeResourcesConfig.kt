/*
 * Deferred block that makes the variant's resource merge wait for its Google Services processing
 * task.
 */
package io.dranotro.gradle

import org.gradle.api.Project

internal class MergeResourcesConfig(
    private val project: Project,
    private val variantCap: String,
) : () -> Unit {
    override fun invoke() {
        // Both names resolve when invoked: "Debug" gives mergeDebugResources and
        // processDebugGoogleServices, and named() throws if either task is absent.
        val mergeTask = project.tasks.named("merge${variantCap}Resources")
        val processGoogleServicesTask = project.tasks.named("process${variantCap}GoogleServices")

        mergeTask.configure {
            dependsOn(processGoogleServicesTask)
        }
    }
}
