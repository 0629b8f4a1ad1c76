package io.dranotro.gradle

/** Group identifier of this plugin. */
const val PLUGIN_GROUP = "dranotro"
