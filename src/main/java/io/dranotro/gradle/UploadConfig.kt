/*
 * Upload settings that count as enabled only when both the post URL and authorization are set.
 */
package io.dranotro.gradle

import org.gradle.api.provider.Property

abstract class UploadConfig : Feature() {
    abstract val postUrl: Property<String>
    abstract val authorization: Property<String>
    override val isEnabled: Boolean
        get() = postUrl.isPresent && authorization.isPresent
}
