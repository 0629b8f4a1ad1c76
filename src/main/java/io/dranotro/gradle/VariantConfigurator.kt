/*
 * Sets up release tasks for each Android application variant it is invoked with. Non-debug
 * variants get an upload task when upload is enabled and a tag task when git is enabled. They get
 * a release task only when an upload task exists. Work that needs the evaluated project is added
 * to the plugin's afterEvaluationBlocks list instead of running here.
 */
package io.dranotro.gradle

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationVariant
import io.dranotro.gradle.tasks.ReadPrompt
import io.dranotro.gradle.tasks.Release
import io.dranotro.gradle.tasks.Upload
import io.dranotro.gradle.tasks.ValidateGitRepository
import java.io.File
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal class VariantConfigurator(
    private val plugin: Plugin,
    private val project: Project,
    private val extension: Extension,
    private val validateGitRepositoryTask: TaskProvider<ValidateGitRepository>,
    private val readPromptTask: TaskProvider<ReadPrompt>
) : (ApplicationVariant) -> Unit {
    override fun invoke(variant: ApplicationVariant) {
        val variantCap = variant.name.capitalized()
        // A null or empty flavor falls back to "main", so a flavorless app gets "uploadMain",
        // while flavor "free" gives "uploadFree".
        val flavorCap = (variant.flavorName?.takeIf(String::isNotEmpty) ?: "main").capitalized()
        // This check comes before the debug return, so resource merging is queued for debug
        // variants too.
        if (project.plugins.hasPlugin("com.google.gms.google-services"))
            plugin.afterEvaluationBlocks.add(MergeResourcesConfig(project, variantCap))
        if (variant.buildType == "debug") return

        // The APK provider is mapped lazily, and the transformer runs only when the provider's
        // value is queried.
        val singleArtifact = variant.artifacts.get(SingleArtifact.APK).map(SingleArtifactTransformer(variant))

        val uploadTask = extension.upload.letIfEnabled { uploadConfig ->
            project.tasks.register<Upload>(
                "upload$flavorCap",
                arrayOf(uploadConfig, variant.flavorName.orEmpty())
            ) {
                applicationId.set(variant.applicationId)
                versionCode.set(singleArtifact.map(UploadVersionCode))
                versionName.set(singleArtifact.map(UploadVersionName))
                apkFile.set(singleArtifact.map { File(it.outputFile) })
                // These calls only set ordering: validation and the prompt run first when
                // scheduled, but this task does not pull them in.
                mustRunAfter(validateGitRepositoryTask)
                mustRunAfter(readPromptTask)
            }
        }?.also { taskProvider ->
            plugin.afterEvaluationBlocks.add(AssembleDependency(taskProvider, project, variantCap))
        }

        // uploadTask is null here when uploading is disabled, and the factory receives it as is.
        val tagTask = extension.git.letIfEnabled(TagTaskFactory(project, flavorCap, variant, singleArtifact, uploadTask))
            ?.also { tagTask ->
                plugin.afterEvaluationBlocks.add(AssembleMustRunAfter(tagTask, project, variantCap))
            }

        // A release task needs an upload task, but tagTask may still be null.
        if (uploadTask != null) project.tasks.register<Release>(
            "release$flavorCap",
            arrayOf(variant.flavorName.orEmpty()),
            ReleaseDependencies(validateGitRepositoryTask, readPromptTask, uploadTask, tagTask)
        )
    }
}
