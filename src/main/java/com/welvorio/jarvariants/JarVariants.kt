/*
 * Gradle plugin that applies the java plugin, registers the jarVariants extension and wires one
 * source-generation task plus, for each declared variant, a resource-generation task and a
 * classified Jar. The generated sources join the main source set, so every variant jar packs the
 * same compiled main output plus its own generated resources. assembleJarVariants depends on all
 * variant jars and assemble depends on it. After evaluation the extension is validated and the
 * default variant's resources are also added to the plain jar task.
 */
package com.welvorio.jarvariants

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.jvm.tasks.Jar

class JarVariants : Plugin<Project> {
    override fun apply(target: Project) {
        target.pluginManager.apply("java")

        val extension = target.extensions
            .create("jarVariants", JarVariantsExtension::class.java)

        val assembleVariants = target.tasks.register("assembleJarVariants") {
            group = "build"
            description = "Assembles every configured JarVariants archive."
        }
        // Filled per variant as it is registered and read only in afterEvaluate; getValue throws
        // on an unknown name, so validate must run first.
        val resourceTasks = mutableMapOf<String, TaskProvider<GenerateVariantResources>>()

        val sourceTask = target.tasks.register("generateJarVariantSource", GenerateJarVariantSource::class.java) {
            packageName.set(extension.packageName)
            className.set(extension.className)
            fieldTypes.set(target.provider { extension.fieldTypes() })
            outputDirectory.set(
                target.layout.buildDirectory.dir("generated/sources/jarVariants/java")
            )
        }

        val mainSourceSet = target.extensions
            .getByType(SourceSetContainer::class.java)
            .getByName(SourceSet.MAIN_SOURCE_SET_NAME)
        // Passing the task provider makes Java compilation depend on the task and compile its
        // output directory.
        mainSourceSet.java.srcDir(sourceTask)

        val mainOutput = mainSourceSet.output

        // all also fires for variants added after apply, so variants declared later in the build
        // script still get their tasks.
        extension.variants.all {
            val resourcesTask = target.tasks.register(
                "generate${taskNamePart(name)}JarVariantResources",
                GenerateVariantResources::class.java
            ) {
                variantName.set(this@all.name)
                values.set(target.provider { this@all.encodedValues() })
                outputDirectory.set(target.layout.buildDirectory.dir(
                    "generated/resources/jarVariants/${this@all.name}"
                ))
            }
            resourceTasks[this@all.name] = resourcesTask

            val jarTask = target.tasks.register("${this@all.name}Jar", Jar::class.java) {
                group = "build"
                description = "Assembles the '${this@all.name}' JAR variant."
                archiveClassifier.set(this@all.name)
                from(mainOutput)
                from(resourcesTask)
            }
            assembleVariants.configure { dependsOn(jarTask) }
        }

        target.tasks.named("assemble").configure {
            dependsOn(assembleVariants)
        }

        // Deferred until the build script has set defaultVariant and declared variants.
        target.afterEvaluate {
            extension.validate()
            val defaultResources = resourceTasks.getValue(extension.effectiveDefaultVariant())
            target.tasks.named("jar", Jar::class.java).configure {
                from(defaultResources)
            }
        }
    }
}
