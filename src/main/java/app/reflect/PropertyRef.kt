/*
 * Property reference interfaces built on Kotlin reflection's KCallable and KFunction, with getter
 * variants.
 */
package app.reflect

import kotlin.reflect.KCallable
import kotlin.reflect.KFunction

interface PropertyRef<out R> : KCallable<R> {
    interface Getter<out R>

    interface ReadableProperty<out R> : Getter<R>, KFunction<R>
}
