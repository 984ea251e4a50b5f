/*
 * Gradle task that turns a JSON config file into a generated RunaConfig.java in sourceDir. It
 * reads the top-level "env" string and passes it to RunaConfigFactory, and it fails the build only
 * when the write reports false. When the input file's name matches either RunaConfigPlugin marker
 * name, generation is skipped and only a message is printed.
 */
package com.valvilio.android.ads.runa.gradle

import com.google.gson.JsonParser
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import javax.inject.Inject

open class RunaConfigGenerateTask @Inject constructor(
    @InputFile
    val runaConfigJsonFile: File,
    @OutputDirectory
    val sourceDir: File
) : DefaultTask() {
    @TaskAction
    fun action() {
        existRequireFile {
            val env = try {
                // Unreadable JSON, a root that is not an object, or an env value Gson cannot read
                // as a string all throw here and fall back to an empty env, so generation still
                // runs.
                val json = BufferedReader(InputStreamReader(FileInputStream(runaConfigJsonFile), "UTF-8")).use { JsonParser.parseReader(it) }
                if (json.asJsonObject.has("env").not()) {
                    ""
                } else {
                    json.asJsonObject["env"].asString
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            if (RunaConfigFactory(sourceDir, env).write().not()) {
                throw GradleException("Failed to write RunaConfig.java into ${sourceDir.absolutePath}")
            }
        }
    }

    private fun existRequireFile(block: () -> Unit) {
        when {
            runaConfigJsonFile.name == RunaConfigPlugin.FILE_BUILD_GRADLE -> println("Access prod env.")
            runaConfigJsonFile.name == RunaConfigPlugin.NO_RUNA_CONFIG -> println("Access prod env.")
            else -> block()
        }
    }
}
