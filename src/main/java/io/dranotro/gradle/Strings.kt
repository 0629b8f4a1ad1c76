/*
 * Capitalizes using the English locale, so "release" always becomes "Release".
 */
package io.dranotro.gradle

import java.util.Locale

fun String.capitalized() = capitalize(Locale.ENGLISH)
