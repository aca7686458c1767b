// Stand-in for Realm's annotations (io.realm.annotations), read by the in-memory store in io/realm/Realm.kt.
package io.realm.annotations

/** The field that identifies a stored object: writing another object with the same value replaces it. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey

/** A field the store does not keep: stored and copied objects leave it at its initial value. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Ignore
