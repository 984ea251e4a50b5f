package com.valvilio.android.ads.runa.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.api.BaseVariant
import java.io.File
import java.util.regex.Pattern
import org.gradle.api.DomainObjectSet
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * The Runa config plugin providing the following setups:
 *
 * 1. Apply plugin for Runa configuration file generation.
 * 2. Provide a root level configuration file, so that root level
 * configuration file will be project-wise available.
 * 3. Provide build variant based configuration files. This is
 * a more focused approach. The configuration file is provided
 * for each build variant, so that the values in the configuration
 * file will be only available for the build variant.
 *
 * */
class RunaConfigPlugin : Plugin<Project> {

    /**
     * Sets up Runa config generation for every variant of an Android app or library module.
     */
    override fun apply(project: Project) {

        // `all` also runs for variants added after this call, not only existing ones.
        variants(android(project)).all {
            handleVariantOpenFile(project, it)
        }
    }

    /**
     * Fails the build when the project has no Android extension.
     */
    private fun android(project: Project): BaseExtension {
        return project.extensions.findByType(BaseExtension::class.java)
            ?: throw GradleException("Project ${project.name} is not an Android Project")

    }

    /**
     * Only application and library modules are supported; any other extension type fails the
     * build.
     */
    private fun variants(baseExtension: BaseExtension): DomainObjectSet<out BaseVariant> {
        return when (baseExtension) {
            is AppExtension -> baseExtension.applicationVariants
            is LibraryExtension -> baseExtension.libraryVariants
            else -> throw GradleException("Unsupported BaseExtension type.")
        }
    }

    private fun handleVariantOpenFile(project: Project, variant: BaseVariant) {

        var targetOpenFile: File? = null
        // Locations are checked in the order returned; a later existing file replaces an earlier
        // match.
        getJsonLocations(variant.dirName, project).forEach { location ->
            val configFile = project.file("$location/$JSON_FILE_NAME")
            if (configFile.exists() && configFile.isFile) targetOpenFile = configFile
        }
        // Finally, let root level configuration file override any configuration file in variant.
        val rootConfigFile = project.file(JSON_FILE_NAME)
        if (rootConfigFile.exists()) {
            targetOpenFile = rootConfigFile
        }

        val outputSourceDir =
            project.file("${project.buildDir}/generated/source/runaConfig/${variant.dirName}")

        val noRunaConfigFile = File(outputSourceDir, NO_RUNA_CONFIG)
        // mkdirs returns false for an existing folder, so existence is checked first.
        if (!outputSourceDir.exists() && !outputSourceDir.mkdirs())
            throw GradleException("[${javaClass.simpleName}] Failed to create folder: ${outputSourceDir.absolutePath}")

        // If there is no configuration file, let's provide a flag file for the implementation file.
        if (targetOpenFile == null) {
            // Without any config file, the root build.gradle becomes the task input, else the
            // empty flag file.
            val rootBuildFile = File(project.rootDir, FILE_BUILD_GRADLE)
            targetOpenFile =  if (rootBuildFile.exists()) rootBuildFile else {
                // Touch(outputSourceDir/.no_runa_config)
                noRunaConfigFile.touch()
                noRunaConfigFile
            }
        }

        val variantName = variant.name.capitalize()
        // For example, variant "freeProdDebug" gives "generateFreeProdDebugRunaConfig".
        val taskName = "generate${variantName}RunaConfig"
        val generateSourceTask =
            project.tasks.create(
                taskName,
                RunaConfigGenerateTask::class.java,
                targetOpenFile,
                outputSourceDir
            ).also { task ->
                task.group = "runaTasks"
            }

        // Adds the output folder as generated Java source for this variant.
        variant.registerJavaGeneratingTask(
            generateSourceTask,
            outputSourceDir
        )
    }

    /**
     * For "freeProd/debug" this yields, shortest first, src/free, src/debug, src/freeProd,
     * src/freeDebug, src/free/prod, src/free/debug, src/freeProdDebug, src/freeProd/debug,
     * src/debug/freeProd, src/free/prodDebug, src/free/prod/debug.
     */
    private fun getJsonLocations(variantDirname: String, project: Project): List<String> {
        val matcher = VARIANT_PATTERN.matcher(variantDirname)
        val rs = mutableListOf<String>()
        if (matcher.matches()) {
            val flavorNames = arrayListOf<String>()
            // Group 1 is null when the dir name has no flavor part before a slash.
            if (matcher.group(1) != null) {
                flavorNames.add(matcher.group(1).toLowerCase())
            }
            flavorNames.addAll(splitVariantNames(matcher.group(2)))

            val buildTypeName = matcher.group(3)
            val fullFlavorName = matcher.group(1) + matcher.group(2)
            rs.add("src/$fullFlavorName/$buildTypeName")
            rs.add("src/$buildTypeName/$fullFlavorName")
            rs.add("src/$fullFlavorName")
            rs.add("src/$buildTypeName")
            rs.add("src/$fullFlavorName${buildTypeName.capitalize()}")
            var fragment = "src"
            flavorNames.forEach {
                fragment += ("/$it")
                rs.add(fragment)
                rs.add("$fragment/$buildTypeName")
                rs.add("$fragment${buildTypeName.capitalize()}")
            }
            // Distinct the locations and sort by length, so the most specific folder comes last.
            return rs.distinct().sortedWith(
                compareBy { it.length }
            )
        } else {
            // An unparsable name falls back to its single src folder.
            project.logger.warn("$variantDirname failed to parse into flavors. Please start all flavors with a lowercase character")
            rs.add("src/$variantDirname")
            return rs
        }
    }

    private fun splitVariantNames(variant: String?): List<String> {
        // Null or blank input gives an empty list.
        if (variant.isNullOrBlank()) return emptyList()

        return arrayListOf<String>().also { list ->
            FLAVOR_PATTERN.matcher(variant).let {
                while (it.find()) {
                    list.add(
                        it.group(1)?.toLowerCase() ?: continue
                    )
                }
            }
        }
    }

    private fun String.countSlashes() = codePoints().filter { "/".codePoints().allMatch { v -> v == it } }.count()

    companion object {
        const val JSON_FILE_NAME = "runa_config.json"
        const val NO_RUNA_CONFIG = ".no_runa_config"
        const val FILE_BUILD_GRADLE = "build.gradle"

        // Matches "freeProd/debug" as "free", "Prod", "debug"; without a slash the whole name is
        // group 3.
        val VARIANT_PATTERN: Pattern =
            Pattern.compile("(?:([^\\p{javaUpperCase}]+)((?:\\p{javaUpperCase}[^\\p{javaUpperCase}]*)*)\\/)?([^\\/]*)")
        val FLAVOR_PATTERN: Pattern = Pattern.compile("(\\p{javaUpperCase}[^\\p{javaUpperCase}]*)")
    }
}
