/*
 * Holds git name, email and tag prefix settings, enabled only when name and email are both
 * present.
 */
package io.dranotro.gradle

import org.gradle.api.provider.Property

abstract class GitConfig : Feature() {
    abstract val name: Property<String>
    abstract val email: Property<String>
    abstract val tagPrefix: Property<String>

    override val isEnabled: Boolean get() = name.isPresent && email.isPresent
}
