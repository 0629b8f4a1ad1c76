/*
 * Wraps a Kotlin function as a Gradle Action, discarding its result.
 */
package io.dranotro.gradle

import org.gradle.api.Action

class ActionAdapter(private val function: (Any) -> Any?) : Action<Any> {
    override fun execute(task: Any) {
        function(task)
    }
}
