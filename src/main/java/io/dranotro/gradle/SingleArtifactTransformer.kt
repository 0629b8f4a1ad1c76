/*
 * Maps a variant's output directory to its one built artifact, so that providers can read the
 * version code and name from the build metadata.
 */
package io.dranotro.gradle

import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.BuiltArtifact
import org.gradle.api.Transformer
import org.gradle.api.file.Directory

internal class SingleArtifactTransformer(
    private val variant: ApplicationVariant,
) : Transformer<BuiltArtifact, Directory> {
    override fun transform(directory: Directory): BuiltArtifact {
        // singleOrNull yields null for zero elements and for several, so both cases throw, as
        // missing metadata does.
        return variant.artifacts.getBuiltArtifactsLoader().load(directory)?.elements?.singleOrNull()
            ?: throw IllegalArgumentException("Unexpected number of outputs")
    }
}
