/*
 * Policies for handling validation errors: fail, log or ignore.
 */
package io.dranotro.gradle

enum class ValidationError {
    FAIL, LOG, IGNORE
}
