/*
 * Makes each ReadPrompt task it configures depend on the given repository validation task, so
 * validation runs first.
 */
package io.dranotro.gradle

import io.dranotro.gradle.tasks.ReadPrompt
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

internal class ReadPromptConfigurator(
    private val validateGitRepositoryTask: TaskProvider<out Task>
) : (ReadPrompt) -> Unit {
    override fun invoke(readPrompt: ReadPrompt) {
        readPrompt.dependsOn(validateGitRepositoryTask)
    }
}
