/*
 * Types a keyed property reference callable as a function from K to V.
 */
package app.reflect

interface BinaryProperty<K, out V> : PropertyRef<V>, (K) -> V {
    interface MutableBinaryProperty<K, out V> : PropertyRef.ReadableProperty<V>, (K) -> V
}
