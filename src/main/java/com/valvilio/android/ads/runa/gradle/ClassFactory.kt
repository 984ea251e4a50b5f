/*
 * Base for objects that generate one Java file under an output root, placed in a subdirectory
 * built from the package name. Subclasses supply the package, the class name and the file text.
 * write() creates the package directory, asks for the text and streams it through openWriter,
 * which opens a FileOutputStream at absoluteSaveDir plus name. The JavaFileObject side supports
 * output only: every read method throws, and lastModified, delete, nesting and access level return
 * fixed values.
 */
package com.valvilio.android.ads.runa.gradle

import org.gradle.api.GradleException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.Reader
import java.io.Writer
import java.net.URI
import javax.lang.model.element.Modifier
import javax.lang.model.element.NestingKind
import javax.tools.JavaFileObject

internal abstract class ClassFactory(
    private val createTo: File,
    private val kind: JavaFileObject.Kind,
) : JavaFileObject, Writable {
    /**
     * Rejects any kind other than CLASS or SOURCE, and requires createTo to already be a
     * directory; a missing path or a regular file throws UnsupportedOperationException.
     */
    init {
        when (kind) {
            JavaFileObject.Kind.CLASS,
            JavaFileObject.Kind.SOURCE -> Unit
            else -> throw UnsupportedOperationException("Only support .class or .java")
        }
        if (createTo.isDirectory) {
            if (createTo.exists().not() && createTo.mkdirs().not()) {
                throw GradleException("Failed to create directory.(${createTo.absolutePath})")
            }
        } else {
            throw UnsupportedOperationException("${createTo.absolutePath} is not directory.")
        }
    }

    abstract val packageName: String
    abstract val className: String

    abstract fun createSourceCode(): String

    /**
     * Computed on the first toUri call and then kept, while absoluteSaveDir below rebuilds the
     * same path on each access.
     */
    private val savedir by lazy {
        File(createTo, packagePath)
    }

    val absoluteSaveDir: File
        get() = File(createTo, packagePath)

    /**
     * Example: package a.b.c becomes a/b/c, so classPath for class X is a/b/c/X.
     */
    val packagePath: String
        get() = packageName.replace('.', '/')

    val classPath: String
        get() = "$packagePath/$className"

    override fun toUri(): URI = File(savedir, name).toURI()

    /**
     * Appends the kind's extension, so RunaConfig with SOURCE gives RunaConfig.java.
     */
    override fun getName(): String = className + kind.extension

    override fun openInputStream(): InputStream = throw UnsupportedOperationException()

    override fun openOutputStream(): OutputStream = FileOutputStream(File(absoluteSaveDir, name))

    override fun openReader(ignoreEncodingErrors: Boolean): Reader = throw UnsupportedOperationException()

    override fun getCharContent(ignoreEncodingErrors: Boolean): CharSequence = throw UnsupportedOperationException()

    /**
     * The OutputStreamWriter uses the platform default charset, and write() depends on this
     * returning a PrintWriter for its cast.
     */
    override fun openWriter(): Writer = PrintWriter(OutputStreamWriter(openOutputStream()))

    override fun getLastModified(): Long = 0

    override fun delete(): Boolean = false

    override fun getKind(): JavaFileObject.Kind = kind

    override fun isNameCompatible(simpleName: String?, kind: JavaFileObject.Kind): Boolean {
        val baseName = simpleName + kind.extension
        // Matches only when the kinds are equal and the URI path is, or ends with a slash followed
        // by, the simple name plus extension; RunaConfig with SOURCE matches .../RunaConfig.java
        // but not .../MyRunaConfig.java.
        return kind == this.kind && (baseName == toUri().path || toUri().path.endsWith("/$baseName"))
    }

    override fun getNestingKind(): NestingKind? = null

    override fun getAccessLevel(): Modifier? = null

    /**
     * Returns true once the text is written and false if opening or writing threw; a blank source
     * or a package directory that cannot be created throws instead.
     */
    override fun write(): Boolean {
        if (absoluteSaveDir.exists().not() && absoluteSaveDir.mkdirs().not()) {
            throw GradleException("Failed to create folder: '${absoluteSaveDir.path}'")
        }
        val sourceCodeStr = createSourceCode()
        return if (sourceCodeStr.isBlank().not()) {
            try {
                (openWriter() as PrintWriter).run {
                    print(sourceCodeStr)
                    flush()
                    close()
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } else {
            throw IllegalStateException("Target source must be not empty.")
        }
    }
}
