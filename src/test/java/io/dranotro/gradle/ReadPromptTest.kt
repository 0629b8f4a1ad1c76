/*
 * Checks the readPrompt task with stdin fed through printedBy. Answering "no" and then "yes" makes
 * it ask twice, and input that ends without a "yes" fails with a message.
 */
package io.dranotro.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ReadPromptTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `asks again until the answer is yes`() {
        val output = App(root).project(emptyMap()).run("readPrompt", input = "no\nyes\n")

        // Splitting on the prompt gives one more piece than the number of times the prompt was
        // printed.
        assertEquals(2, output.split("Are you sure you execute the proper tasks?").size - 1, output)
    }

    @Test
    @Timeout(60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun `fails when the input ends without a yes`() {
        val error = assertThrows<Exception> { App(root).project(emptyMap()).run("readPrompt", input = "no\n") }

        assertEquals("The prompt got no answer: run the build in an interactive console.", error.message)
    }
}
