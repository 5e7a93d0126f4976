package unnamed;

/**
 * Base of CollectionsKt (the JVM part of Kotlin's collection helpers); it holds nothing itself.
 */
class CollectionsBase {
}
