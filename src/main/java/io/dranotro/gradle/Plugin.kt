/*
 * Gradle plugin entry point that creates the dranotro extension and, once the Android application
 * plugin is present, registers the shared validation, prompt and version-bump tasks, then hands
 * per-variant wiring to VariantConfigurator. Blocks queued in afterEvaluationBlocks run only after
 * the project has been evaluated and the application plugin has been confirmed.
 */
package io.dranotro.gradle

import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.gradle.AppPlugin
import io.dranotro.gradle.tasks.BumpVersion
import io.dranotro.gradle.tasks.ReadPrompt
import io.dranotro.gradle.tasks.ValidateGitRepository
import org.gradle.api.Project
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.getByType
import org.gradle.kotlin.dsl.register
import org.gradle.kotlin.dsl.withType

class Plugin : org.gradle.api.Plugin<Project> {
    /**
     * Drained in insertion order inside afterEvaluate; the Plugin instance that holds it is passed
     * to VariantConfigurator.
     */
    internal val afterEvaluationBlocks = mutableListOf<() -> Unit>()

    override fun apply(project: Project) {
        project.extensions.create<Extension>("dranotro")

        // withType also fires when the application plugin is applied after this one, so the order
        // of plugins in the build script does not matter.
        project.plugins.withType<AppPlugin> {
            project.applyInternal()
        }

        project.afterEvaluate {
            // Checking here rather than in apply still lets the application plugin be added after
            // dranotro, while a project that never applies it fails fast.
            if (!plugins.hasPlugin(AppPlugin::class.java)) {
                throw IllegalArgumentException(
                    "The Android Gradle application plugin must be applied for the dranotro " +
                            "plugin to be configured."
                )
            }

            afterEvaluationBlocks.forEach { it() }
        }
    }

    private fun Project.applyInternal() {
        val extension = extensions.getByType<Extension>()

        val validateGitRepositoryTask = tasks.register<ValidateGitRepository>(
            "validateGitRepository",
            extension.validate
        )

        val readPromptTask = tasks.register<ReadPrompt>("readPrompt") {
            dependsOn(validateGitRepositoryTask)
        }

        tasks.register<BumpVersion>("bumpVersion", extension.git)

        val androidComponents = project.extensions.getByType<ApplicationAndroidComponentsExtension>()

        androidComponents.onVariants(
            callback = VariantConfigurator(this@Plugin, this, extension, validateGitRepositoryTask, readPromptTask)
        )
    }
}
