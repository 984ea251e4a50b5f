/*
 * Tests a Gradle plug-in that gives each Android variant a task turning a runa_config.json into a
 * generated RunaConfig.java. Each test builds a throwaway project in a temp folder with
 * ProjectBuilder. Config files are written first, then the Android and runa plug-ins are applied
 * and the project is evaluated, so the variants see those files. The tests then run a task's
 * actions directly and check the generated source or what was printed. They cover task naming per
 * variant, source folder registration, which config wins, the no-config case, config text without
 * env or not in JSON, and module types the plug-in rejects.
 */
package com.valvilio.android.ads.runa.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.api.SourceKind
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class RunaConfigPluginTest {
    /**
     * JUnit gives each test a fresh folder, so tests that need several projects create their own
     * subfolders inside it.
     */
    @TempDir
    lateinit var dir: File

    private val packagePath = "com/valvilio/android/ads/runa/gradle"

    /**
     * The order matters: the Android plug-in and its extension settings come before the runa
     * plug-in, and evaluate() then creates the variants and their tasks. With flavors there are 2
     * tiers × 2 stages × 2 build types = 8 variants.
     */
    private fun android(projectDir: File, type: String = "com.android.application", flavors: Boolean = false): Project {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.pluginManager.apply(type)
        project.extensions.getByType(BaseExtension::class.java).apply {
            namespace = "com.example.runa"
            compileSdkVersion(34)
            if (flavors) {
                flavorDimensions("tier", "stage")
                listOf("free" to "tier", "paid" to "tier", "prod" to "stage", "dev" to "stage").forEach { (name, dimension) ->
                    productFlavors.create(name).dimension = dimension
                }
            }
        }
        project.pluginManager.apply("com.valvilio.android.ads.runa-config")
        (project as ProjectInternal).evaluate()
        return project
    }

    /** Configs are looked up when the variants are created, so they are written before the project is built. */
    private fun config(projectDir: File, path: String, json: String) =
        File(projectDir, path).apply { parentFile.mkdirs(); writeText(json) }

    /**
     * Sorting keeps the comparison independent of the order in which tasks were registered.
     */
    private fun Project.runaTaskNames() = tasks.filter { it.group == "runaTasks" }.map { it.name }.sorted()

    /**
     * The task name is the capitalized variant name framed by generate and RunaConfig, e.g.
     * FreeProdDebug gives generateFreeProdDebugRunaConfig.
     */
    private fun Project.generateTask(variant: String) =
        tasks.getByName("generate${variant}RunaConfig") as RunaConfigGenerateTask

    /** Runs the task's actions as Gradle would and returns what it printed. */
    private fun RunaConfigGenerateTask.run(): String {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush makes each println reach the buffer at once, so toString() sees all of it.
        System.setOut(PrintStream(out, true))
        try {
            actions.forEach { it.execute(this) }
        } finally {
            // Restoring in finally keeps later tests printing to the real console even when an
            // action throws.
            System.setOut(stdout)
        }
        return out.toString()
    }

    /**
     * variantDir is the flavor combination followed by the build type, e.g. freeProd/debug, or
     * just debug without flavors.
     */
    private fun generated(project: Project, variantDir: String) =
        project.file("build/generated/source/runaConfig/$variantDir/$packagePath/RunaConfig.java")

    private fun accessEnv(project: Project, variant: String, variantDir: String): String {
        project.generateTask(variant).run()
        // The test fails if no ACCESS_ENV line is found; group 1 is the quoted value, which may be
        // empty.
        return Regex("ACCESS_ENV = \"(.*)\";").find(generated(project, variantDir).readText())!!.groupValues[1]
    }

    @Test
    fun `application module generates RunaConfig for each variant from the root config`() {
        config(dir, "runa_config.json", """{"env":"stg"}""")
        val project = android(dir)
        assertEquals(listOf("generateDebugRunaConfig", "generateReleaseRunaConfig"), project.runaTaskNames())

        val task = project.generateTask("Debug")
        val outputDir = project.file("build/generated/source/runaConfig/debug")
        assertEquals(outputDir, task.sourceDir)
        val debug = project.extensions.getByType(AppExtension::class.java).applicationVariants.single { it.name == "debug" }
        // The output folder must also be one of the debug variant's Java source folders, or the
        // generated class would not be compiled.
        assertTrue(debug.getSourceFolders(SourceKind.JAVA).any { it.dir == outputDir })

        task.run()
        // The whole file is compared: tab indent and no trailing newline.
        assertEquals(
            "package com.valvilio.android.ads.runa.gradle;\n\npublic class RunaConfig {\n" +
                "\tpublic static final String ACCESS_ENV = \"stg\";\n}",
            generated(project, "debug").readText()
        )
    }

    @Test
    fun `library module with flavors reads the config under its variant's src folders`() {
        val config = config(dir, "src/free/prod/runa_config.json", """{"env":"dev"}""")
        val project = android(dir, "com.android.library", flavors = true)
        val variants = listOf("Free", "Paid").flatMap { tier ->
            listOf("Prod", "Dev").flatMap { stage -> listOf("Debug", "Release").map { "generate$tier$stage${it}RunaConfig" } }
        }
        assertEquals(variants.sorted(), project.runaTaskNames())
        assertEquals(config, project.generateTask("FreeProdDebug").runaConfigJsonFile)
        assertEquals("dev", accessEnv(project, "FreeProdDebug", "freeProd/debug"))
        // The config under src/free/prod is not used by a paid variant.
        assertFalse(project.generateTask("PaidProdDebug").runaConfigJsonFile == config)
    }

    @Test
    fun `the variant's own folder wins over a flavor's folder and the root config over both`() {
        // Both projects get the same flavor configs, and only withRoot also gets a root config, so
        // the two results isolate the root's precedence.
        val variantOnly = File(dir, "variant")
        val withRoot = File(dir, "root")
        listOf(variantOnly, withRoot).forEach {
            config(it, "src/free/runa_config.json", """{"env":"generic"}""")
            config(it, "src/freeProdDebug/runa_config.json", """{"env":"specific"}""")
        }
        config(withRoot, "runa_config.json", """{"env":"root"}""")
        assertEquals("specific", accessEnv(android(variantOnly, flavors = true), "FreeProdDebug", "freeProd/debug"))
        assertEquals("root", accessEnv(android(withRoot, flavors = true), "FreeProdDebug", "freeProd/debug"))
    }

    @Test
    fun `without any config the task only prints the prod env`() {
        val flagOnly = android(File(dir, "flag"))
        val flagTask = flagOnly.generateTask("Debug")
        // With no config found, the task's input is a marker file in its source folder, and that
        // file already exists after evaluation.
        assertEquals(File(flagTask.sourceDir, ".no_runa_config"), flagTask.runaConfigJsonFile)
        assertTrue(flagTask.runaConfigJsonFile.isFile)

        val withBuildFile = File(dir, "gradle")
        // An empty build.gradle in the module dir becomes the task's input in place of the marker.
        config(withBuildFile, "build.gradle", "")
        val buildFileTask = android(withBuildFile).generateTask("Debug")
        assertEquals(File(withBuildFile, "build.gradle"), buildFileTask.runaConfigJsonFile)

        listOf(flagTask, buildFileTask).forEach { task ->
            assertEquals("Access prod env.", task.run().trim())
            assertFalse(File(task.sourceDir, "$packagePath/RunaConfig.java").exists())
        }
    }

    @Test
    fun `a config without env or not in JSON gives an empty ACCESS_ENV`() {
        // Valid JSON without env and text that is not JSON are both checked; the name is the
        // assertion message, so it shows which case failed.
        listOf("no-env" to """{"stage":"stg"}""", "not-json" to "env = stg").forEach { (name, text) ->
            config(File(dir, name), "runa_config.json", text)
            assertEquals("", accessEnv(android(File(dir, name)), "Debug", "debug"), name)
        }
    }

    @Test
    fun `applying the plug-in outside an application or library module fails`() {
        val plain = ProjectBuilder.builder().withName("plain").withProjectDir(File(dir, "plain")).build()
        // Gradle wraps errors thrown while applying a plug-in, so the message is read from the
        // root cause.
        val notAndroid = assertThrows<Exception> { plain.pluginManager.apply("com.valvilio.android.ads.runa-config") }
        assertEquals("Project plain is not an Android Project", rootCause(notAndroid).message)

        val test = ProjectBuilder.builder().withProjectDir(File(dir, "test")).build()
        // A test module has an Android extension, yet the plug-in rejects it.
        test.pluginManager.apply("com.android.test")
        val unsupported = assertThrows<Exception> { test.pluginManager.apply("com.valvilio.android.ads.runa-config") }
        assertEquals("Unsupported BaseExtension type.", rootCause(unsupported).message)
    }

    /**
     * Follows the cause chain to its innermost throwable, or returns e itself when it has no
     * cause.
     */
    private fun rootCause(e: Throwable): Throwable = e.cause?.let { rootCause(it) } ?: e
}
