/*
 * Produces the source of a public class RunaConfig in TARGET_PACKAGE that holds a single constant,
 * ACCESS_ENV, set to the given text.
 */
package com.valvilio.android.ads.runa.gradle

import java.io.File
import javax.tools.JavaFileObject

internal class RunaConfigFactory(
    outputDir: File,
    private val targetValue: String,
) : ClassFactory(
    createTo = outputDir,
    kind = JavaFileObject.Kind.SOURCE
),
    Writable {
    override val packageName: String
        get() = TARGET_PACKAGE
    override val className: String
        get() = "RunaConfig"

    override fun createSourceCode(): String = StringBuilder().apply {
        append("package $packageName;").br().br()
        append("public class $className {").br()
        // targetValue is inserted between the quotes exactly as given, so env stg yields
        // ACCESS_ENV = "stg".
        append("\tpublic static final String ACCESS_ENV = \"$targetValue\";").br()
        append("}")
    }.toString()
}
