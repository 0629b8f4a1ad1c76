/*
 * Holds the validation error policy. Each method sets onError, and the last call wins.
 */
package io.dranotro.gradle

import org.gradle.api.provider.Property

abstract class ValidateConfig {
    abstract val onError: Property<ValidationError>

    fun fail() {
        onError.set(ValidationError.FAIL)
    }

    fun log() {
        onError.set(ValidationError.LOG)
    }

    fun ignore() {
        onError.set(ValidationError.IGNORE)
    }
}
