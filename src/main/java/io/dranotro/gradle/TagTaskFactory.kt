/*
 * Registers a flavor's Tag task on demand from a git config and feeds it the version code and name
 * of the variant's single built artifact.
 */
package io.dranotro.gradle

import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.BuiltArtifact
import io.dranotro.gradle.tasks.Tag
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

internal class TagTaskFactory(
    private val project: Project,
    private val flavorCap: String,
    private val variant: ApplicationVariant,
    private val singleArtifact: Provider<BuiltArtifact>,
    private val uploadTask: TaskProvider<*>?,
) : (GitConfig) -> TaskProvider<Tag> {
    override fun invoke(git: GitConfig): TaskProvider<Tag> {
        // With flavorCap "Free" the task is named "tagFree"; the git config and the flavor name
        // are given to the Tag task on creation.
        return project.tasks.register<Tag>("tag$flavorCap", arrayOf(git, variant.flavorName ?: "")) {
            // Mapped lazily, so the artifact is read only when the property is queried, and an
            // artifact without a version code fails there.
            versionCode.set(singleArtifact.map { artifact -> artifact.versionCode!! })
            versionName.set(singleArtifact.map { artifact -> artifact.versionName!! })

            // When an upload task is supplied, tagging waits for the upload.
            uploadTask?.let {
                dependsOn(it)
            }
        }
    }
}
