package com.welvorio.jarvariants

import javax.lang.model.SourceVersion
import org.gradle.api.GradleException

/** Letters, digits, '_' or '-', starting with a letter. */
internal val VARIANT_NAME = Regex("[A-Za-z][A-Za-z0-9_-]*")

/** The name becomes a Java class or field name in the generated source, so keywords fail too. */
internal fun validateIdentifier(name: String, description: String) {
  if (!SourceVersion.isIdentifier(name) || SourceVersion.isKeyword(name)) {
    throw GradleException("$description '$name' is not a valid Java identifier.")
  }
}

/** A dotted Java package name such as "com.example.app". */
internal fun validateQualifiedName(name: String, description: String) {
  if (!SourceVersion.isName(name)) {
    throw GradleException("$description '$name' is not a valid Java package name.")
  }
}

/** For example, "paid" becomes "Paid" in "generatePaidJarVariantResources". */
internal fun taskNamePart(name: String): String = name.replaceFirstChar { it.uppercaseChar() }
