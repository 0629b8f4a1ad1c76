package io.dranotro.gradle

/** Runs [block] on this feature only when it is enabled, otherwise returns null. */
internal fun <T : Feature, R> T.letIfEnabled(block: (T) -> R): R? {
    // isEnabled is read on every call, so later configuration changes apply.
    return if (isEnabled) block(this) else null
}
