/*
 * Registers a task of the reified type with constructor arguments.
 */
package io.dranotro.gradle

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T : Task> TaskContainer.register(
    name: String,
    constructorArgs: Array<Any>,
    configurationAction: Action<in T>? = null
): TaskProvider<T> {
    val taskProvider = register(name, T::class.java, *constructorArgs)
    // A null action leaves the provider unconfigured; otherwise Gradle applies the action when it
    // creates the task.
    configurationAction?.let { taskProvider.configure(it) }
    return taskProvider
}
