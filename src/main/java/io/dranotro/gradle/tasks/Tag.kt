/*
 * Adds an annotated Git tag built from the versionCode and versionName inputs. The tag gets the
 * optional tag prefix and the flavor, when present, as slash-separated leading segments.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.GitConfig
import io.dranotro.gradle.PLUGIN_GROUP
import io.dranotro.gradle.executeGit
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

abstract class Tag @Inject constructor(
    private val config: GitConfig,
    private val flavorName: String,
) : DefaultTask() {

    @get:Input
    abstract val versionCode: Property<Int>

    @get:Input
    abstract val versionName: Property<String>

    init {
        this.description = if (flavorName.isNotEmpty()) {
            "Adds a new Git Tag for flavor '$flavorName'."
        } else {
            "Adds a new Git Tag."
        }
        this.group = PLUGIN_GROUP
    }

    @TaskAction
    fun tag() {
        // Empty or absent parts are dropped. Prefix "v", flavor "free", code 42 and name "1.4.2"
        // give "v/free/42_1.4.2". With no prefix or flavor this is "42_1.4.2".
        val tag = listOfNotNull(
            config.tagPrefix.orNull,
            if (flavorName.isNotEmpty()) flavorName else null,
            "${versionCode.get()}_${versionName.get()}"
        ).joinToString(separator = "/")

        val message = if (flavorName.isNotEmpty()) {
            "VersionCode ${versionCode.get()} ($flavorName)'."
        } else {
            "VersionCode ${versionCode.get()}"
        }

        // Runs 'git tag -a -m <message> <tag>'. '-a' makes an annotated tag carrying the message.
        project.executeGit(
            config,
            "tag",
            "-a",
            "-m",
            message,
            tag,
        )
        project.logger.error("Git Tag added: $tag")
    }

}
