package io.dranotro.gradle

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationVariant
import io.dranotro.gradle.tasks.Release
import io.dranotro.gradle.tasks.Upload
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

internal class VariantConfigurator(
    private val plugin: Plugin,
    private val project: Project,
    private val extension: Extension,
    private val validateGitRepositoryTask: TaskProvider<out Task>,
    private val readPromptTask: TaskProvider<*>
) : (ApplicationVariant) -> Unit {
    /**
     * Each variant gets tasks per flavor, so variants sharing a flavor reuse the same task names.
     */
    override fun invoke(variant: ApplicationVariant) {
        val variantCap = variant.name.capitalized()
        // A missing or empty flavor name is treated as "main", giving names like "uploadMain".
        val flavorCap = (variant.flavorName?.takeIf(String::isNotEmpty) ?: "main").capitalized()
        if (project.plugins.hasPlugin("com.google.gms.google-services"))
            plugin.afterEvaluationBlocks.add(GoogleServicesBlock(this, variantCap))
        // Debug variants still get the Google Services block but no upload, tag or release tasks.
        if (variant.buildType == "debug") return

        val singleArtifact = variant.artifacts.get(SingleArtifact.APK).map(SingleArtifactTransformer(variant))

        val uploadTask = extension.upload.letIfEnabled { uploadConfig ->
            project.tasks.register<Upload>(
                "upload$flavorCap",
                arrayOf(uploadConfig, variant.flavorName.orEmpty())
            ) {
                applicationId.set(variant.applicationId)
                versionCode.set(singleArtifact.map { it.versionCode })
                versionName.set(singleArtifact.map { it.versionName })
                apkFile.set(singleArtifact.map { File(it.outputFile) })
                // Upload only orders itself after validation and the prompt, so it does not force
                // them to run.
                mustRunAfter(validateGitRepositoryTask)
                mustRunAfter(readPromptTask)
            }
        }?.also { taskProvider ->
            plugin.afterEvaluationBlocks.add(UploadAfterEvaluation(taskProvider, this, variantCap))
        }

        val tagTask = extension.git.letIfEnabled(TagTask(this, flavorCap, variant, singleArtifact, uploadTask))
            ?.also { tagTask ->
                plugin.afterEvaluationBlocks.add(TagAfterEvaluation(tagTask, this, variantCap))
            }

        // A release task exists only when upload is enabled; the tag task may be null.
        if (uploadTask != null) project.tasks.register<Release>(
            "release$flavorCap",
            arrayOf(variant.flavorName.orEmpty()),
            ReleaseConfigAction(this, uploadTask, tagTask)
        )
    }
}
