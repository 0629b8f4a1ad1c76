package io.dranotro.gradle

import io.dranotro.example.applyBuildScript
import io.dranotro.example.evaluate
import io.dranotro.example.gradleProject
import io.dranotro.example.runTasks
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import org.gradle.api.Project

/**
 * Without both git settings the plugin wires no tag tasks, and bumpVersion commits nothing.
 */
val GIT = mapOf("DRANOTRO_GIT_NAME" to "Dev", "DRANOTRO_GIT_EMAIL" to "dev@localhost")
val FAIL = mapOf("DRANOTRO_VALIDATE" to "fail")

/**
 * The default URL only makes the plugin wire upload tasks; tests that really post pass the URL
 * from withUploadServer.
 */
fun upload(url: String = "http://127.0.0.1:9/upload", authorization: String = "secret") =
    mapOf("DRANOTRO_UPLOAD_URL" to url, "DRANOTRO_UPLOAD_AUTHORIZATION" to authorization)

/** An app directory as the example expects it: a git repository on master, pushed to a bare origin. */
class App(root: File) {
    val dir: File = root.resolve("app")

    init {
        root.mkdirs()
        val origin = root.resolve("origin.git")
        // master is pushed to this bare origin so that it matches origin/master, as
        // validateGitRepository requires.
        git(root, "init", "-q", "--bare", origin.path)
        git(root, "init", "-q", "-b", "master", dir.path)
        dir.resolve("build.gradle.kts").writeText(
            "val versionMajor = 1\nval versionMinor = 2\nval versionPatch = 0\nval versionBuild = 7\n"
        )
        // Keeps build output out of git status, which must stay empty for validation and for
        // BumpVersionTest.
        dir.resolve(".gitignore").writeText("build/\n")
        git("add", ".")
        git("commit", "-q", "-m", "Initial commit")
        git("remote", "add", "origin", origin.path)
        git("push", "-q", "origin", "master")
    }

    fun git(vararg args: String): String = git(dir, *args)

    /** The app's project, configured from [env] and evaluated. */
    fun project(env: Map<String, String>): Project =
        gradleProject(dir).also { applyBuildScript(it, env); evaluate(it) }

    companion object {
        fun git(dir: File, vararg args: String): String {
            // The identity given with -c lets commits run where git has none configured.
            val process = ProcessBuilder("git", "-c", "user.name=Test", "-c", "user.email=test@localhost", *args)
                .directory(dir).redirectErrorStream(true).start()
            // Output is read to its end before waitFor; stderr joins stdout, so a failure message
            // shows both.
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $output" }
            return output.trim()
        }
    }
}

/** Runs [names] as example/run does, answering prompts with [input]; returns what was printed. */
fun Project.run(vararg names: String, options: Map<String, String> = emptyMap(), input: String = ""): String =
    printedBy(input) { runTasks(this, names.toList(), options) }

/** Runs [block] with [input] as stdin; returns what it printed, which is also passed on to stdout. */
fun printedBy(input: String = "", block: () -> Unit): String {
    val out = System.out
    val printed = ByteArrayOutputStream()
    // Prompts read their answers from this stdin, set afresh on every call.
    System.setIn(ByteArrayInputStream(input.toByteArray()))
    System.setOut(PrintStream(printed, true))
    try {
        block()
    } finally {
        // Restored and echoed in finally, so the output shows even when block throws; it is
        // returned only when block returns.
        System.setOut(out)
        print(printed)
    }
    return printed.toString()
}

/** Starts stubs/upload-server on a free loopback port; returns its URL. Stopped when [use] returns. */
fun <T> withUploadServer(authorization: String, dir: File, use: (url: String) -> T): T {
    // Port 0 asks for a free port; the socket is closed again so the server can bind it.
    val port = ServerSocket(0).use { it.localPort }
    val server = ProcessBuilder("java", "stubs/upload-server/UploadServer.java", "$port", authorization, dir.path)
        .redirectErrorStream(true).start()
    try {
        // Blocks until the server prints its first line, which it does once it is listening.
        server.inputStream.bufferedReader().readLine()
        return use("http://127.0.0.1:$port/upload")
    } finally {
        server.destroy()
    }
}
