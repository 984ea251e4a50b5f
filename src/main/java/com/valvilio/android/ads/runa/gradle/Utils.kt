/*
 * Shared helpers: a newline appender that returns the builder for chaining, and a file touch.
 */
package com.valvilio.android.ads.runa.gradle

import java.io.File
import java.io.FileOutputStream

const val TARGET_PACKAGE = "com.valvilio.android.ads.runa.gradle"

fun StringBuilder.br(): StringBuilder {
    return this.append("\n")
}

fun File.touch() {
    // Creates an empty file only when it is missing, so an existing file keeps its contents.
    if (!this.exists()) FileOutputStream(this).close()
    this.setLastModified(System.currentTimeMillis())
}
