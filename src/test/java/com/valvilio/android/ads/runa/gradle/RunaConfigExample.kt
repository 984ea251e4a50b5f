package com.valvilio.android.ads.runa.gradle

import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

/**
 * Does Gradle's part on a module folder (example/ by default): builds the project, applies the
 * folder's own build.gradle, evaluates it and runs each task of group runaTasks.
 */
fun main(args: Array<String>) {
    try {
        runExample(File(args.firstOrNull() ?: "example").absoluteFile)
    } catch (e: Throwable) {
        e.printStackTrace()
        exitProcess(1)
    }
    // Gradle's own threads would keep the JVM alive.
    exitProcess(0)
}

private fun runExample(moduleDir: File) {
    val project = ProjectBuilder.builder().withProjectDir(moduleDir)
        .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle")).build()
    project.apply(mapOf("from" to "build.gradle"))
    (project as ProjectInternal).evaluate()
    project.tasks.filter { it.group == "runaTasks" }.forEach { task ->
        task as RunaConfigGenerateTask
        println("${task.name}: ${task.runaConfigJsonFile}")
        task.actions.forEach { it.execute(task) }
    }
    project.file("build/generated/source/runaConfig").walk().filter { it.name == "RunaConfig.java" }.forEach {
        println("$it:\n${it.readText()}")
    }
}
