/*
 * Configuration action for the Release task. It always adds dependencies on repository validation
 * and the prompt, then on the upload task, and on the tag task when one is supplied.
 */
package io.dranotro.gradle

import io.dranotro.gradle.tasks.ReadPrompt
import io.dranotro.gradle.tasks.Release
import io.dranotro.gradle.tasks.Tag
import io.dranotro.gradle.tasks.ValidateGitRepository
import org.gradle.api.Action
import org.gradle.api.tasks.TaskProvider

internal class ReleaseDependencies(
    private val validateGitRepositoryTask: TaskProvider<ValidateGitRepository>,
    private val readPromptTask: TaskProvider<ReadPrompt>,
    private val uploadTask: TaskProvider<*>?,
    private val tagTask: TaskProvider<Tag>?,
) : Action<Release> {
    override fun execute(release: Release) {
        release.dependsOn(validateGitRepositoryTask)
        release.dependsOn(readPromptTask)
        // uploadTask is never null here: release is registered only when upload is enabled.
        release.dependsOn(uploadTask)
        // When tagTask is null, Release gets no tag dependency.
        tagTask?.let { release.dependsOn(it) }
    }
}
