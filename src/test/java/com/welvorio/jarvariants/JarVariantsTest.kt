/*
 * Tests the variant plugin end to end against a real project model. Each test writes a
 * build.gradle that applies the plugin with a given jarVariants block into a temporary directory,
 * and evaluates it. Some tests then run tasks through their dependencies and inspect the
 * extension, the generated source, the resources and the JARs. Others load the generated class in
 * an isolated class loader and read its fields or its initialization failure. Failing
 * configurations are checked by searching the exception cause chain for the exact message.
 */
package com.welvorio.jarvariants

import java.io.File
import java.net.URLClassLoader
import java.util.Properties
import java.util.jar.JarFile
import org.gradle.api.Project
import org.gradle.jvm.tasks.Jar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.evaluate
import stubs.run

/**
 * FREE and PAID declare the same field names and types, so they pass the check that every
 * variant's fields match.
 */
private const val FREE = "variant('free') { boolean_('PREMIUM', false); string('CHANNEL', 'community') }"
private const val PAID = "variant('paid') { boolean_('PREMIUM', true); string('CHANNEL', 'stable') }"

class JarVariantsTest {
  @TempDir
  lateinit var dir: File

  /** Applies the plugin by its id to a build whose jarVariants block holds [body]. */
  private fun project(body: String, projectDir: File = dir): Project {
    // Tests pass subdirectories such as dir/chosen, which do not exist yet.
    projectDir.mkdirs()
    projectDir.resolve("build.gradle").writeText(
      "apply plugin: 'com.welvorio.jar-variants'\njarVariants {\n$body\n}\n",
    )
    // evaluate also runs the afterEvaluate step, so checks on the finished configuration throw
    // from here; that is why assertFails wraps only this call.
    return evaluate(projectDir)
  }

  /**
   * A fresh done set per call means each call runs the task and its dependencies even if an
   * earlier call already ran them.
   */
  private fun Project.build(taskName: String) = run(tasks.getByName(taskName), mutableSetOf())

  private fun Project.archive(taskName: String) = (tasks.getByName(taskName) as Jar).archiveFile.get().asFile

  private fun Project.jarResource(taskName: String): Properties {
    JarFile(archive(taskName)).use { jar ->
      return Properties().apply {
        // getEntry returns null when the JAR lacks the resource, so such a JAR fails here instead
        // of returning empty properties.
        load(jar.getInputStream(jar.getEntry("META-INF/jar-variants/variant.properties")).reader())
      }
    }
  }

  private fun assertFails(message: String, body: String) {
    val failure = assertThrows<Throwable> { project(body) }
    // The build wraps the plugin's exception, so the expected message may sit on any cause in the
    // chain, and it must match that message exactly.
    val messages = generateSequence(failure) { it.cause }.map { it.message }.toList()
    assertTrue(message in messages, "expected '$message' in $messages")
  }

  /** Loads the generated class from [roots], and returns what its initialization throws. */
  private fun initFailure(vararg roots: File): String? {
    // A null parent keeps the test's own classpath out, so only the given roots can supply the
    // class and its resource.
    val loader = URLClassLoader(roots.map { it.toURI().toURL() }.toTypedArray(), null)
    // Passing true runs the static initializer, which reads the resource, and the JVM wraps any
    // failure there in ExceptionInInitializerError.
    val failure = assertThrows<ExceptionInInitializerError> { Class.forName("generated.JarVariant", true, loader) }
    return failure.cause?.message
  }

  @Test
  fun `applying the plugin adds java, the extension and its tasks`() {
    val project = project(FREE)
    assertTrue(project.plugins.hasPlugin("java"))
    val extension = project.extensions.getByType(JarVariantsExtension::class.java)
    assertEquals("generated", extension.packageName.get())
    assertEquals("JarVariant", extension.className.get())
    project.tasks.getByName("generateJarVariantSource")
    val assembleDependencies = project.tasks.getByName("assemble").taskDependencies.getDependencies(null)
    // The assemble task must depend on assembleJarVariants, so assemble builds every variant JAR.
    assertTrue(project.tasks.getByName("assembleJarVariants") in assembleDependencies)
  }

  @Test
  fun `both declaration forms record every field type`() {
    val project = project(
      """
      variant('free') { boolean_('ON', true); string('TEXT', 'x'); int_('I', 3); long_('L', 4L); double_('D', 1.5d) }
      variants { create('paid') { boolean_('ON', false); string('TEXT', 'y'); int_('I', 5); long_('L', 6L); double_('D', 2.5d) } }
      """,
    )
    // typedValues keeps each value as encoded text; for example 6L becomes "6" and 2.5d becomes
    // "2.5".
    val paid = project.extensions.getByType(JarVariantsExtension::class.java).variants.getByName("paid")
    assertEquals(
      mapOf(
        "ON" to VariantValue(VariantType.BOOLEAN, "false"),
        "TEXT" to VariantValue(VariantType.STRING, "y"),
        "I" to VariantValue(VariantType.INT, "5"),
        "L" to VariantValue(VariantType.LONG, "6"),
        "D" to VariantValue(VariantType.DOUBLE, "2.5"),
      ),
      paid.typedValues(),
    )
  }

  @Test
  fun `bad declarations fail at once`() {
    // '1free' fails because a variant name must start with a letter.
    assertFails(
      "variant name '1free' is invalid; use letters, digits, '_' or '-', starting with a letter.",
      "variant('1free') {}",
    )
    assertFails("field name 'class' is not a valid Java identifier.", "variant('free') { int_('class', 1) }")
    // NAME is reserved because the resource also stores the variant's own name under it.
    assertFails("JarVariants reserves the field name 'NAME'.", "variant('free') { string('NAME', 'x') }")
    assertFails("JarVariants reserves the field name 'VALUES'.", "variant('free') { string('VALUES', 'x') }")
    assertFails(
      "Variant 'free' declares 'A' more than once.",
      "variant('free') { int_('A', 1); int_('A', 2) }",
    )
  }

  @Test
  fun `the typed class is generated into the main source set and compiles`() {
    // The package com.example.app maps to the directory path com/example/app under the generated
    // source root.
    val project = project("packageName = 'com.example.app'\nclassName = 'Flavor'\n$FREE")
    project.build("compileJava")
    val source = dir.resolve("build/generated/sources/jarVariants/java/com/example/app/Flavor.java").readText()
    // The field is set by a readBoolean call at class initialization, not by a constant, so its
    // value comes from the resource.
    assertTrue("public static final boolean PREMIUM = readBoolean(\"PREMIUM\");" in source)
    assertTrue(dir.resolve("build/classes/java/main/com/example/app/Flavor.class").isFile)
  }

  @Test
  fun `each variant's resource reads back as declared`() {
    // The text has a leading space, a backslash, a tab, a newline, a form feed and non-ASCII
    // letters, and each of them must survive writing to and reading from the properties file.
    val text = " lead\\back\ttab\nline\u000Cfeed \u00e9\u4e2d"
    // Backslashes are doubled and the newline is written as \n so that the Groovy string yields
    // the original text.
    val project = project("variant('free') { string('TEXT', '${text.replace("\\", "\\\\").replace("\n", "\\n")}') }")
    project.build("generateFreeJarVariantResources")
    val file = dir.resolve("build/generated/resources/jarVariants/free/META-INF/jar-variants/variant.properties")
    val values = Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }
    // The resource holds only NAME plus the declared fields.
    assertEquals(mapOf("NAME" to "free", "TEXT" to text), values.toMap())
  }

  @Test
  fun `assemble builds one JAR per variant with its own resource`() {
    val project = project("$FREE\n$PAID")
    project.build("assemble")
    for (name in listOf("free", "paid")) {
      assertEquals(name, project.jarResource("${name}Jar").getProperty("NAME"))
      val archive = project.archive("${name}Jar")
      // Each archive is named after the project directory plus the variant name, for example
      // "<dir>-free.jar".
      assertEquals("${dir.name}-$name.jar", archive.name)
      JarFile(archive).use { assertTrue(it.getEntry("generated/JarVariant.class") != null) }
    }
  }

  @Test
  fun `the plain jar carries the default variant, else the first`() {
    // Each project gets its own subdirectory so the two builds do not share outputs.
    val chosen = project("defaultVariant = 'paid'\n$FREE\n$PAID", dir.resolve("chosen"))
    chosen.build("jar")
    assertEquals("paid", chosen.jarResource("jar").getProperty("NAME"))
    // The plain jar carries 'free' here even though 'paid' is declared first, so "first" is not
    // declaration order.
    val first = project("$PAID\n$FREE", dir.resolve("first"))
    first.build("jar")
    assertEquals("free", first.jarResource("jar").getProperty("NAME"))
  }

  @Test
  fun `the finished configuration is validated`() {
    assertFails("packageName 'com..app' is not a valid Java package name.", "packageName = 'com..app'\n$FREE")
    assertFails("className 'int' is not a valid Java identifier.", "className = 'int'\n$FREE")
    assertFails("jarVariants must declare at least one variant.", "")
    assertFails("defaultVariant 'gold' does not match a declared variant.", "defaultVariant = 'gold'\n$FREE")
    // 'paid' is compared with 'free'; the same field names with a different type for PREMIUM still
    // fail.
    assertFails(
      "Variant 'paid' fields must match 'free'. Expected {PREMIUM=BOOLEAN, CHANNEL=STRING} " +
        "but found {PREMIUM=STRING, CHANNEL=STRING}.",
      "$FREE\nvariant('paid') { string('PREMIUM', 'true'); string('CHANNEL', 'stable') }",
    )
  }

  @Test
  fun `the generated class reads its variant's typed values from the JAR`() {
    val project = project(
      "variant('paid') { boolean_('ON', true); string('TEXT', 'x é'); int_('I', 3); long_('L', 4L); double_('D', 1.5d) }",
    )
    project.build("paidJar")
    val archive = project.archive("paidJar")
    val type = Class.forName("generated.JarVariant", true, URLClassLoader(arrayOf(archive.toURI().toURL()), null))
    val values = listOf("NAME", "ON", "TEXT", "I", "L", "D").map { type.getField(it).get(null) }
    // The values come back boxed as their declared types: an Integer 3, a Long 4 and a Double 1.5.
    assertEquals(listOf("paid", true, "x é", 3, 4L, 1.5), values)
  }

  @Test
  fun `the generated class fails on a missing resource, a missing value and a bad boolean`() {
    project(FREE).build("compileJava")
    val classes = dir.resolve("build/classes/java/main")
    // The classes directory holds no variant resource, so initialization fails on the missing
    // resource.
    assertEquals(
      "JarVariants resource '/META-INF/jar-variants/variant.properties' is missing from this JAR.",
      initFailure(classes),
    )
    // This directory is placed after the classes on the loader path and supplies a hand-written
    // resource.
    val resources = dir.resolve("resources")
    val file = resources.resolve("META-INF/jar-variants/variant.properties")
    file.parentFile.mkdirs()
    file.writeText("NAME=free\nPREMIUM=false\n")
    assertEquals("JarVariants value 'CHANNEL' is missing from this JAR.", initFailure(classes, resources))
    file.writeText("NAME=free\nCHANNEL=community\nPREMIUM=True\n")
    // "True" is rejected, so the boolean check is case-sensitive, unlike Boolean.parseBoolean.
    assertEquals("JarVariants value 'PREMIUM' is not a boolean.", initFailure(classes, resources))
  }
}
