/*
 * Transformer that pulls the version name from a built artifact and throws NullPointerException
 * when the artifact has none.
 */
package io.dranotro.gradle

import com.android.build.api.variant.BuiltArtifact
import org.gradle.api.Transformer

internal object UploadVersionName : Transformer<String, BuiltArtifact> {
    override fun transform(artifact: BuiltArtifact) = artifact.versionName!!
}
