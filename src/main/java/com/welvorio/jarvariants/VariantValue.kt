package com.welvorio.jarvariants

/** The Java types a variant field can have; GenerateJarVariantSource matches these names. */
internal enum class VariantType { BOOLEAN, STRING, INT, LONG, DOUBLE }

/** One field's type and its value as the text written to the variant's resource. */
internal data class VariantValue(val type: VariantType, val encoded: String)
