package com.welvorio.jarvariants

import javax.inject.Inject
import org.gradle.api.GradleException
import org.gradle.api.Named

/**
 * A typed list of fields for one variant JAR.
 */
abstract class JarVariantSpec @Inject constructor(
  private val variantName: String,
) : Named {
  /**
   * Keeps declaration order. Duplicate names are rejected in put.
   */
  private val values = linkedMapOf<String, VariantValue>()

  init {
    // Checked at creation so a bad variant name fails during configuration.
    if (!VARIANT_NAME.matches(variantName)) {
      throw GradleException(
        "variant name '$variantName' is invalid; use letters, digits, '_' or '-', starting with a letter.",
      )
    }
  }

  override fun getName(): String = variantName

  /** Adds a boolean field such as `DEBUG`. */
  fun boolean_(name: String, value: Boolean) {
    put(name, VariantType.BOOLEAN, value.toString())
  }

  /** Adds a text field such as `CHANNEL`. */
  fun string(name: String, value: String) {
    put(name, VariantType.STRING, value)
  }

  /** Adds an integer field such as `BUILD_NUMBER`. */
  fun int_(name: String, value: Int) {
    put(name, VariantType.INT, value.toString())
  }

  /** Adds a long field such as `TIMESTAMP`. */
  fun long_(name: String, value: Long) {
    put(name, VariantType.LONG, value.toString())
  }

  /** Adds a double field such as `TIMEOUT_SECONDS`. */
  fun double_(name: String, value: Double) {
    // Produces text such as "1.5" or "1.0E10", which Double.parseDouble in the generated class
    // reads back.
    put(name, VariantType.DOUBLE, value.toString())
  }

  /**
   * Returns a copy, so callers cannot change this spec's fields.
   */
  internal fun typedValues(): Map<String, VariantValue> = values.toMap()

  internal fun encodedValues(): Map<String, String> = values.mapValues { (_, value) -> value.encoded }

  private fun put(name: String, type: VariantType, value: String) {
    validateIdentifier(name, "field name")
    // NAME is always emitted from the variant name, and VALUES and RESOURCE are the generated
    // class's own fields, so a field with any of these names would clash.
    if (name == "NAME" || name == "VALUES" || name == "RESOURCE") {
      throw GradleException("JarVariants reserves the field name '$name'.")
    }
    // The map keeps the later value, but the build stops here anyway.
    if (values.put(name, VariantValue(type, value)) != null) {
      throw GradleException("Variant '$variantName' declares '$name' more than once.")
    }
  }
}
