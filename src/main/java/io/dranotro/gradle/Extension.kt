/*
 * Holds one instance each of the validate, upload and git settings, created through Gradle's
 * ObjectFactory so that abstract config types can be instantiated.
 */
package io.dranotro.gradle

import javax.inject.Inject

import org.gradle.api.model.ObjectFactory

abstract class Extension @Inject constructor(objects: ObjectFactory) {
    internal val validate = objects.newInstance(ValidateConfig::class.java)

    /**
     * Repeated calls all configure this same instance, so settings from earlier blocks persist.
     */
    fun validate(action: ValidateConfig.() -> Unit) {
        return action(validate)
    }

    internal val upload = objects.newInstance(UploadConfig::class.java)

    fun upload(action: UploadConfig.() -> Unit) {
        return action(upload)
    }

    internal val git = objects.newInstance(GitConfig::class.java)

    fun git(action: GitConfig.() -> Unit) {
        return action(git)
    }
}
