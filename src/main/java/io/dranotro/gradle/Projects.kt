/*
 * Runs external commands in the project's root directory and returns their standard output.
 * executeGit supplies the author name and email as per-command config. A non-zero exit becomes a
 * RuntimeException carrying the standard error text.
 */
package io.dranotro.gradle

import org.gradle.api.Project

fun Project.executeGit(config: GitConfig, vararg command: String): String {
    return this.execute(
        "git",
        "-c", "user.name=${config.name.get()}",
        "-c", "user.email=${config.email.get()}",
        *command)
}

fun Project.execute(vararg command: String): String {
    val process = ProcessBuilder(*command).directory(rootDir).start()
    process.waitFor()
    if (process.exitValue() != 0) {
        process.inputStream.close()
        throw RuntimeException(process.errorStream.bufferedReader().use { it.readText() })
    }
    process.errorStream.close()
    return process.inputStream.bufferedReader().use { it.readText() }
}
