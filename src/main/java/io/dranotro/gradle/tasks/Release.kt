/*
 * Declares a release task with no action of its own. The constructor only sets the group, and a
 * description that names the flavor when flavorName is not empty.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.PLUGIN_GROUP
import javax.inject.Inject
import org.gradle.api.DefaultTask

abstract class Release @Inject constructor(
    flavorName: String,
) : DefaultTask() {

    init {
        this.description = if (flavorName.isNotEmpty()) {
            "Creates, uploads and tags a release for flavor '$flavorName'."
        } else {
            "Creates, uploads and tags a release."
        }
        this.group = PLUGIN_GROUP
    }

}
