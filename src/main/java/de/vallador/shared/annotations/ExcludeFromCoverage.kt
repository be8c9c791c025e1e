/*
 * Memberless annotation for classes and functions, kept at runtime for reflection.
 */
package de.vallador.shared.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class ExcludeFromCoverage
