/*
 * Checks the local Git repository before a release, running its checks in order. The current
 * branch must be dev or master, there must be no uncommitted changes against HEAD, and after
 * fetching origin the branch must match origin/<branch>. The first failing check reports through
 * onError and stops the rest.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.PLUGIN_GROUP
import io.dranotro.gradle.ValidateConfig
import io.dranotro.gradle.ValidationError
import io.dranotro.gradle.execute
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

open class ValidateGitRepository @Inject constructor(
    private val config: ValidateConfig
) : DefaultTask() {

    init {
        description = "Validates your local Git repository."
        group = PLUGIN_GROUP
    }

    @TaskAction
    fun validateGitRepository() {
        // On a detached HEAD this prints "HEAD", which is not an allowed branch.
        val branch = project.execute("git", "rev-parse", "--abbrev-ref", "HEAD").trim()
        if (branch !in VALID_BRANCHES) {
            onError { "Your current branch '$branch' is not valid\nAllowed branches: ${VALID_BRANCHES.joinToString()}" }
            // Returning keeps later checks from running when onError only logs or ignores.
            return
        }
        try {
            // With --quiet the exit status reports differences; any exception from execute is
            // treated as uncommitted changes.
            project.execute("git", "diff-index", "--quiet", "HEAD")
        } catch (e: Exception) {
            onError { "You have uncommited changes" }
            return
        }
        // The fetch refreshes origin/$branch before comparing, and its failures are not caught
        // here.
        project.execute("git", "fetch", "origin")
        try {
            project.execute("git", "diff", "--quiet", "origin/$branch")
        } catch (e: Exception) {
            onError { "Your current branch '$branch' is not identical with 'origin/$branch'" }
            return
        }
    }

    private fun onError(message: () -> String) {
        // When onError is not configured, nothing is reported; the message lambda is only
        // evaluated for FAIL and LOG.
        when (config.onError.getOrNull() ?: return) {
            ValidationError.FAIL -> throw GradleException(message())
            ValidationError.LOG -> project.logger.error(message())
            ValidationError.IGNORE -> {}
        }
    }

    companion object {
        private val VALID_BRANCHES = arrayOf("dev", "master")
    }
}
