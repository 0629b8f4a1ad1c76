/*
 * Sets the project version from a '--scheme' option of the form major.minor.patch[+build], then
 * commits the change with Git. It checks the option, rewrites the matching 'val version<Component>
 * = N' lines in the project's build.gradle.kts, and writes the file. If GitConfig is enabled, it
 * then commits that file alone. A missing or malformed option is logged and the task returns
 * without failing the build.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.GitConfig
import io.dranotro.gradle.PLUGIN_GROUP
import io.dranotro.gradle.capitalized
import io.dranotro.gradle.executeGit
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

open class BumpVersion @Inject constructor(
    private val config: GitConfig
) : DefaultTask() {

    @set:Option(
        option = "scheme",
        description = "New version in scheme '{major}.{minor}.{patch}[+{build}]"
    )
    @get:Internal
    lateinit var version: String

    init {
        this.description = "Bumps the version to the supplied 'scheme' argument."
        this.group = PLUGIN_GROUP
    }

    @TaskAction
    fun bumpVersion() {
        // The option is optional on the command line, so the lateinit property may never be set.
        // Checking it here avoids an exception on read.
        if (!::version.isInitialized) {
            project.logger.error("No version specified. Use '--scheme {major}.{minor}.{patch}[+{build}]'.")
            return
        }
        // For example, "1.4.2+17" gives groups "1", "4", "2", "+17" and "17". "1.4" or "1.4.2-rc"
        // give null.
        val versionScheme = Regex("^(\\d+)\\.(\\d+)\\.(\\d+)(\\+(\\d+))?$").matchEntire(version)
        if (versionScheme == null) {
            project.logger.error("Wrong version specified. Use '--scheme {major}.{minor}.{patch}[+{build}]'.")
            return
        }

        val (major, minor, patch) = versionScheme.destructured
        // Group 5 is an empty string when there is no '+build' part: "1.4.2" gives "".
        val build = versionScheme.groupValues[5]

        val properties = listOf(
            "major" to major,
            "minor" to minor,
            "patch" to patch,
            "build" to build
        )

        val buildGradle = project.file("build.gradle.kts")
        // This path relative to the root directory is the only pathspec given to 'git commit', so
        // other changed files stay uncommitted.
        val buildGradleRelPath = buildGradle.toRelativeString(base = project.rootDir)

        // Rewrites each `val version<Component> = N` line; an empty component becomes 0
        val buildGradleText = properties.fold(initial = buildGradle.readText()) { text, (name, value) ->
            val property = "version${name.capitalized()}"
            // Only lines written exactly as 'val versionMajor = <digits>' match, and every such
            // line is replaced. Other formatting is left unchanged.
            val regex = "val $property = (\\d+)".toRegex()
            regex.replace(input = text, replacement = "val $property = ${value.ifEmpty { "0" }}")
        }

        // The file is written before the commit, so a failed commit leaves the rewritten file in
        // place.
        buildGradle.writeText(text = buildGradleText)

        if (config.isEnabled) {
            try {
                // Gives "1.4.2 Build 17", or "1.4.2" when there is no build part.
                val versionStr = listOfNotNull(
                    "$major.$minor.$patch",
                    if (build.isNotEmpty()) "Build $build" else null
                ).joinToString(" ")
                project.executeGit(
                    config,
                    "commit",
                    buildGradleRelPath,
                    "-m",
                    "Bump version to $versionStr (${project.path})"
                )
                project.logger.error("Bumped version to $versionStr")
            } catch (e: Exception) {
                project.logger.error("Could not commit changes. Check & commit $buildGradleRelPath manually.", e)
            }
        } else {
            project.logger.warn("Skipped committing the changes. Commit manually!")
        }
    }

}
