/*
 * Prints six fields of the generated JarVariant class, one NAME=value line each, so a run shows
 * which variant's values the class loaded.
 */
package com.example;

import com.example.generated.JarVariant;

public final class Main {
  public static void main(String[] args) {
    System.out.println("NAME=" + JarVariant.NAME);
    System.out.println("PREMIUM=" + JarVariant.PREMIUM);
    System.out.println("CHANNEL=" + JarVariant.CHANNEL);
    System.out.println("MAX_PROJECTS=" + JarVariant.MAX_PROJECTS);
    System.out.println("STORAGE_BYTES=" + JarVariant.STORAGE_BYTES);
    System.out.println("PRICE=" + JarVariant.PRICE);
  }
}
