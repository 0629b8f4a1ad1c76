/*
 * Uploads an APK to a configured URL as a multipart form, sending the application id, version code
 * and version name as URL-encoded query parameters and the configured Authorization header. The
 * task action builds a Ktor client on the Java engine and runs the request inside runBlocking. It
 * turns either the response or an exception into one result string that starts with a check or
 * cross mark. It then logs that string and fails the task when it starts with the cross.
 */
package io.dranotro.gradle.tasks

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.client.utils.buildHeaders
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.formUrlEncode
import io.ktor.utils.io.streams.asInput
import io.dranotro.gradle.PLUGIN_GROUP
import io.dranotro.gradle.UploadConfig
import java.io.File
import java.io.FileInputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.TaskAction

abstract class Upload @Inject constructor(
    private val config: UploadConfig,
    flavorName: String
) : DefaultTask() {

    init {
        description = if (flavorName.isNotEmpty()) {
            "Uploads the release build for flavor '$flavorName'."
        } else {
            "Uploads the release build."
        }
        group = PLUGIN_GROUP
    }

    @get:Input
    abstract val applicationId: Property<String>

    @get:Input
    abstract val versionCode: Property<Int>

    @get:Input
    abstract val versionName: Property<String>

    @get:InputFile
    abstract val apkFile: Property<File>

    @TaskAction
    fun upload() {
        val client = HttpClient(Java) {
            // With this off, non-2xx responses return normally instead of throwing, so their
            // status and body reach the message built below.
            expectSuccess = false
        }

        val queryArguments = listOf(
            "applicationId" to applicationId.get(),
            "versionCode" to versionCode.get().toString(),
            "versionName" to versionName.get()
        )
        // Blocks the Gradle task thread until the upload finishes; any exception becomes a failure
        // message, which is logged before the task fails.
        val result = runBlocking(Dispatchers.IO) {
            try {
                val apk = apkFile.get()
                val response = client.post {
                    // The query is appended after '?', giving for example
                    // postUrl?applicationId=com.x&versionCode=12&versionName=1.2.
                    url(config.postUrl.get() + '?' + queryArguments.formUrlEncode())
                    headers {
                        append(HttpHeaders.Authorization, config.authorization.get())
                    }
                    setBody(MultiPartFormDataContent(formData {
                        appendInput("apk", buildHeaders {
                            append(HttpHeaders.ContentDisposition, "filename=app.apk")
                            append(HttpHeaders.ContentType, "application/vnd.android.package-archive")
                        }, size = apk.length()) {
                            // The file stream is created inside this block, and size is the file
                            // length, so the part's length is known before any bytes are read.
                            FileInputStream(apk).asInput()
                        }
                    }))
                }

                val status = response.status
                // Strips surrounding double quotes, so a body of "Uploaded" (quotes included) is
                // logged as Uploaded.
                val message = response.bodyAsText().trim('"')
                // Only 200 counts as success; a 401 with body "denied" yields "✖ 401 Unauthorized
                // denied", and even 201 takes the failure branch.
                if (status == HttpStatusCode.OK) "\u2714 $message" else "\u2716 $status $message"
            } catch (e: Exception) {
                "\u2716 ${e.message ?: ""}".trim()
            }
        }
        // Closed after runBlocking returns; both the success path and the catch produce a string,
        // so this line is reached for any Exception.
        client.close()

        // Logged at error level so the result shows at Gradle's default log level, whether it
        // succeeded or not.
        project.logger.error("Update: $result")
        // A failed upload fails the task, so tag and release do not run after it.
        if (result.startsWith("\u2716")) throw GradleException("The upload failed.")
    }
}
