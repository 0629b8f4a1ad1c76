/*
 * Checks uploadFree against the local upload server. The stored file must equal the placeholder
 * APK byte for byte. A wrong authorization must make releaseFree fail, log the 401 and leave no
 * tag.
 */
package io.dranotro.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class UploadTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `posts the APK and logs the answer, a refusal failing before the tag`() {
        val uploads = root.resolve("uploads")
        withUploadServer("secret", uploads) { url ->
            val app = App(root.resolve("project"))

            val output = app.project(upload(url)).run("uploadFree")
            assertTrue("Update: \u2714 stored io.dranotro.example-7.apk" in output, output)
            // The placeholder APK written for the free variant; single() fails if there is none or
            // more than one.
            val apk = app.dir.walk().single { it.name.endsWith(".apk") && "free" in it.path }
            assertArrayEquals(apk.readBytes(), uploads.resolve("io.dranotro.example-7.apk").readBytes())

            val refused = app.project(upload(url, authorization = "wrong") + GIT)
            // The printedBy inside run prints what it captured in its finally block, to the stream
            // this outer call has set, so the 401 line is kept even though run throws.
            val printed = printedBy {
                val error = assertThrows<Exception> { refused.run("releaseFree", input = "yes\n") }
                assertEquals("The upload failed.", error.message)
            }
            assertTrue("Update: \u2716 401" in printed, printed)
            assertEquals("", app.git("tag"))
        }
    }
}
