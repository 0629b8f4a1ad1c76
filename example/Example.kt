// The example: it does the part of Gradle and of the Android Gradle plugin (AGP) that can't run on
// this machine (no Gradle distribution, no Android SDK), so that the plugin's jobs run on an app
// directory as `./gradlew TASK` runs them there. See example/run and the README.
package io.dranotro.example

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import io.dranotro.gradle.Extension
import io.dranotro.gradle.PLUGIN_GROUP
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.api.tasks.options.Option
import org.gradle.initialization.BuildRequestMetaData
import org.gradle.initialization.DefaultBuildRequestMetaData
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.internal.logging.events.PromptOutputEvent
import org.gradle.internal.logging.sink.OutputEventListenerManager
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.slf4j.LoggerFactory

/** The variants AGP made, by capitalized name, for package<Variant> to write their APKs. */
private const val VARIANTS = "exampleVariants"

/** A Gradle project at [appDir], interactive as a terminal run of gradlew is. */
fun gradleProject(appDir: File): Project {
    // Every run shares this one Gradle user home under java.io.tmpdir, whatever the app directory.
    val project = ProjectBuilder.builder()
        .withProjectDir(appDir)
        .withGradleUserHomeDir(File(System.getProperty("java.io.tmpdir"), "dranotro-example-gradle-home"))
        .build()
    // ProjectBuilder says non-interactive, and Gradle would then answer every prompt with its default.
    val metaData = (project as ProjectInternal).services.get(BuildRequestMetaData::class.java)
    // Relies on the service being a DefaultBuildRequestMetaData with a boolean field named
    // interactive; otherwise getDeclaredField or setBoolean throws and no project is returned.
    DefaultBuildRequestMetaData::class.java.getDeclaredField("interactive")
        .apply { isAccessible = true }
        .setBoolean(metaData, true)
    // No console is attached: print Gradle's prompts and log messages as its console does.
    val console = OutputEventListener { event ->
        when (event) {
            is PromptOutputEvent -> print(event.prompt)
            is LogEvent -> println(listOfNotNull(event.message, event.throwable).joinToString("\n"))
        }
    }
    // Gradle's own events and SLF4J loggers each get the same listener. The cast throws if SLF4J
    // is bound to another logger context.
    project.services.get(OutputEventListenerManager::class.java).setListener(console)
    (LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext).setOutputEventListener(console)
    return project
}

/** What the app's build.gradle.kts does; [env] stands for the environment it reads. */
fun applyBuildScript(project: Project, env: Map<String, String>) {
    // The Android application plugin goes first: evaluating a project that has io.dranotro.gradle
    // without it fails, as PluginTest shows.
    project.plugins.apply("com.android.application")
    if (project.file("google-services.json").exists()) project.plugins.apply("com.google.gms.google-services")
    project.plugins.apply("io.dranotro.gradle")
    val variants = mutableMapOf<String, ApplicationVariant>()
    // Empty until evaluate() runs the onVariants callback below; runTasks reads it back under
    // VARIANTS. Keys are capitalized variant names, e.g. freeRelease under FreeRelease.
    project.extensions.extraProperties[VARIANTS] = variants
    project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java).onVariants { variant ->
        variants[variant.name.replaceFirstChar(Char::uppercaseChar)] = variant
    }

    val buildScript = project.file("build.gradle.kts").readText()
    val (major, minor, patch, build) = listOf("Major", "Minor", "Patch", "Build").map { name ->
        Regex("val version$name = (\\d+)").find(buildScript)!!.groupValues[1].toInt()
    }
    project.extensions.configure(ApplicationExtension::class.java) {
        namespace = "io.dranotro.example"
        compileSdk = 33
        defaultConfig {
            applicationId = "io.dranotro.example"
            versionCode = build
            versionName = "$major.$minor.$patch"
        }
        // One dimension with two flavors: the plugin then names its tasks by flavor, such as
        // uploadFree and tagPaid.
        flavorDimensions += "tier"
        productFlavors {
            create("free") { dimension = "tier" }
            create("paid") { dimension = "tier" }
        }
    }
    project.extensions.configure(Extension::class.java) {
        // Any other value, or none, leaves validation as the extension has it.
        when (env["DRANOTRO_VALIDATE"]) {
            "fail" -> validate { fail() }
            "log" -> validate { log() }
            "ignore" -> validate { ignore() }
        }
        upload {
            // An unset variable leaves its property unset; PluginTest shows upload and release
            // tasks come only with upload set, tag tasks only with git set.
            env["DRANOTRO_UPLOAD_URL"]?.let(postUrl::set)
            env["DRANOTRO_UPLOAD_AUTHORIZATION"]?.let(authorization::set)
        }
        git {
            env["DRANOTRO_GIT_NAME"]?.let(name::set)
            env["DRANOTRO_GIT_EMAIL"]?.let(email::set)
            env["DRANOTRO_TAG_PREFIX"]?.let(tagPrefix::set)
        }
    }
}

/** Evaluates as Gradle's evaluator does, less the before-evaluate step this API jar can't take. */
fun evaluate(project: Project) {
    val projectInternal = project as ProjectInternal
    val state = projectInternal.state
    // The states follow Gradle's order: before-evaluate, evaluate, after-evaluate, then
    // configured. Hooks registered with afterEvaluate run only at the broadcast below.
    state.toBeforeEvaluate()
    state.toEvaluate()
    state.toAfterEvaluate()
    projectInternal.projectEvaluationBroadcaster.afterEvaluate(project, state)
    state.configured()
}

/**
 * Runs [names] after what they depend on, ordered by dependsOn and mustRunAfter. Android's own
 * build can't run here: package<Variant> writes a placeholder APK, and other Android tasks are only
 * announced.
 */
fun runTasks(project: Project, names: List<String>, options: Map<String, String>) {
    @Suppress("UNCHECKED_CAST")
    val variants = project.extensions.extraProperties[VARIANTS] as Map<String, ApplicationVariant>

    // assemble<Variant> stands for package<Variant> alone, and package<Variant> needs nothing, so
    // AGP's own build tasks are never pulled in. E.g. assembleFreeRelease gives
    // {packageFreeRelease}; uploadFree, not a variant key, keeps its declared dependencies.
    fun dependencies(task: Task): Set<Task> {
        val variantCap = task.name.removePrefix("assemble").removePrefix("package")
        return when {
            variantCap !in variants -> task.taskDependencies.getDependencies(task)
            task.name == "assemble$variantCap" -> setOf(project.tasks.getByName("package$variantCap"))
            else -> emptySet()
        }
    }

    // Each task that runs, with what it depends on.
    val running = mutableMapOf<Task, Set<Task>>()
    fun collect(task: Task) {
        // A task is recorded before its dependencies are visited, so a task reached twice is
        // collected once.
        if (task !in running) dependencies(task).also { running[task] = it }.forEach(::collect)
    }
    val requested = names.map { project.tasks.getByName(it) }
    requested.forEach(::collect)
    val ordered = LinkedHashSet<Task>()
    // Depth-first: a task is added after what it waits for. mustRunAfter counts only for tasks
    // already running and never brings a task in.
    fun order(task: Task) {
        if (task in ordered) return
        // Like Gradle, visits what a task waits for by name.
        (running.getValue(task) + task.mustRunAfter.getDependencies(task).filter { it in running })
            .sortedBy { it.name }.forEach(::order)
        ordered.add(task)
    }
    requested.forEach(::order)

    // Every task is announced; only package<Variant> and the plugin's own tasks do anything.
    for (task in ordered) {
        println("> Task ${task.path}")
        val packaged = variants[task.name.removePrefix("package")]
        // The startsWith check keeps a task named like a bare variant key, such as FreeRelease,
        // from being packaged.
        if (packaged != null && task.name.startsWith("package")) {
            writeApk(packaged)
            (task as TaskInternal).state.setOutcome(TaskExecutionOutcome.EXECUTED)
        } else if (task.javaClass.name.startsWith("io.dranotro.gradle.")) {
            // Options go to every requested plugin task, never to one that runs only as a
            // dependency.
            if (task in requested) setOptions(task, options)
            task.actions.forEach { it.execute(task) }
        }
    }
}

/** Sets each task option, as `--name value` on the command line does, through its @Option setter. */
private fun setOptions(task: Task, options: Map<String, String>) {
    // declaredMethods lists no inherited methods, so superclasses are searched too; Gradle runs a
    // subclass it generates for each task type, which leaves the @Option setter on a superclass.
    val methods = generateSequence<Class<*>>(task.javaClass) { it.superclass }.flatMap { it.declaredMethods.asSequence() }
    options.forEach { (name, value) ->
        val setter = methods.firstOrNull { it.getAnnotation(Option::class.java)?.option == name }
            ?: throw IllegalArgumentException("Unknown command-line option '--$name'.")
        // The value is passed as one String, so the setter must take a single String parameter, or
        // invoke throws IllegalArgumentException.
        setter.invoke(task, value)
    }
}

/** Writes a placeholder APK with the output-metadata.json that AGP writes beside it. */
private fun writeApk(variant: ApplicationVariant) {
    val directory = variant.artifacts.get(SingleArtifact.APK).get().asFile.apply { mkdirs() }
    // single() throws unless the variant has exactly one output.
    val output = variant.outputs.single()
    // E.g. app-freeRelease.apk holding "placeholder APK of freeRelease 7" for versionCode 7.
    val apk = File(directory, "app-${variant.name}.apk")
    apk.writeText("placeholder APK of ${variant.name} ${output.versionCode.get()}")
    // outputFile names the APK relative to this directory.
    File(directory, "output-metadata.json").writeText(
        """
        {"version": 3, "artifactType": {"type": "APK", "kind": "Directory"},
         "applicationId": "${variant.applicationId.get()}", "variantName": "${variant.name}",
         "elements": [{"type": "SINGLE", "filters": [], "attributes": [],
           "versionCode": ${output.versionCode.get()}, "versionName": "${output.versionName.get()}",
           "outputFile": "${apk.name}"}],
         "elementType": "File"}
        """.trimIndent()
    )
}

/** `example/run APP_DIR TASK... [--option value]`, the dranotro settings read from the environment. */
fun main(args: Array<String>) {
    val names = mutableListOf<String>()
    val options = mutableMapOf<String, String>()
    // args[0] is the app directory; each `--name` takes the next argument as its value. E.g. `app
    // bumpVersion --scheme 2.0.0+1` gives names [bumpVersion] and options {scheme=2.0.0+1}.
    val rest = args.drop(1).iterator()
    while (rest.hasNext()) {
        val arg = rest.next()
        if (arg.startsWith("--")) options[arg.removePrefix("--")] = rest.next() else names += arg
    }
    try {
        val project = gradleProject(File(args[0]).absoluteFile)
        applyBuildScript(project, System.getenv())
        evaluate(project)
        // Only `tasks` on its own lists the plugin's group; beside other names it is looked up as
        // a task.
        if (names == listOf("tasks")) {
            println("Dranotro tasks\n--------------")
            project.tasks.filter { it.group == PLUGIN_GROUP }.sortedBy { it.name }
                .forEach { println("${it.name} - ${it.description}") }
        } else {
            runTasks(project, names, options)
        }
        println("\nBUILD SUCCESSFUL")
    } catch (e: Throwable) {
        // Only the innermost cause's message is printed, not those of the exceptions wrapping it.
        println("\nBUILD FAILED\n${generateSequence(e) { it.cause }.last().message}")
        exitProcess(1)
    }
    // Gradle's and ktor's threads would keep the JVM alive.
    exitProcess(0)
}
