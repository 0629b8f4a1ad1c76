package io.dranotro.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.api.tasks.TaskAction

open class ReadPrompt : DefaultTask() {

    @TaskAction
    fun readPrompt() {
        // Gradle's internal user input service prompts on the console that runs the build.
        val userInputHandler = services.get(UserInputHandler::class.java)
        // Loops until the user answers yes; answering no asks again instead of failing the build.
        // No answer (null) comes without an interactive console or after the input ends, so that
        // fails the build instead of asking for ever.
        do {
            val acknowledged = userInputHandler.askYesNoQuestion("Are you sure you execute the proper tasks?")
                ?: throw GradleException("The prompt got no answer: run the build in an interactive console.")
        } while (!acknowledged)
    }

}
