/*
 * Holds the jarVariants settings: package and class names with conventions, an optional default
 * variant and a container of named variant specs built by the object factory. validate checks the
 * names, requires a variant, confirms the default exists and runs fieldTypes, whose result also
 * feeds source generation.
 */
package com.welvorio.jarvariants

import javax.inject.Inject
import org.gradle.api.GradleException
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.Action

abstract class JarVariantsExtension @Inject constructor(objects: ObjectFactory) {
    val packageName: Property<String> = objects.property(String::class.java).convention("generated")
    val className: Property<String> = objects.property(String::class.java).convention("JarVariant")
    val defaultVariant: Property<String> = objects.property(String::class.java)
    val variants: NamedDomainObjectContainer<JarVariantSpec> = objects.domainObjectContainer(
        JarVariantSpec::class.java
    ) { name -> objects.newInstance(JarVariantSpec::class.java, name) }

    /**
     * create throws if a variant with this name already exists.
     */
    fun variant(name: String, action: Action<in JarVariantSpec>) {
        variants.create(name, action)
    }

    internal fun validate() {
        validateQualifiedName(packageName.get(), "packageName")
        validateIdentifier(className.get(), "className")
        if (variants.isEmpty()) {
            throw GradleException("jarVariants must declare at least one variant.")
        }
        // Same fallback as effectiveDefaultVariant: the first variant in the container's iteration
        // order.
        val selectedDefault = defaultVariant.orNull ?: variants.first().name
        if (variants.findByName(selectedDefault) == null) {
            throw GradleException("defaultVariant '$selectedDefault' does not match a declared variant.")
        }
        // Called only for its exception; mismatched field layouts fail here.
        fieldTypes()
    }

    internal fun effectiveDefaultVariant(): String =
        defaultVariant.orNull ?: variants.first().name

    /**
     * Every variant must have the same field names with the same type names as the first; e.g.
     * first {port=Int} against another {port=String} throws, as does a missing or extra field.
     */
    internal fun fieldTypes(): Map<String, String> {
        val first = variants.first()
        val expected = first.typedValues().mapValues { it.value.type.name }

        variants.drop(1).forEach { variant ->
            val actual = variant.typedValues().mapValues { it.value.type.name }
            if (actual != expected) {
                throw GradleException(
                    "Variant '${variant.name}' fields must match '${first.name}'. " +
                        "Expected $expected but found $actual."
                )
            }
        }

        return expected
    }
}
