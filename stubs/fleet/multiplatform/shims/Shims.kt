// Stands in for Fleet's API: the JVM's concurrent map.
package fleet.multiplatform.shims

typealias ConcurrentHashMap<K, V> = java.util.concurrent.ConcurrentHashMap<K, V>
