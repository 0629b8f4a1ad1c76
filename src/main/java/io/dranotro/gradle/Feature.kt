/*
 * Base type; each subclass decides when it counts as enabled.
 */
package io.dranotro.gradle

abstract class Feature {
    internal abstract val isEnabled: Boolean
}
