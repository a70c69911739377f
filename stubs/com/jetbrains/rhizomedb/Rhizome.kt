// Stands in for Fleet's API: the entity store, plain objects held in memory.
package com.jetbrains.rhizomedb

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlinx.coroutines.flow.MutableStateFlow

object Db {
  val entities = CopyOnWriteArrayList<Any>()
  // bumped by each change, so that queries and waits look again
  val version = MutableStateFlow(0L)
}

class ChangeScope {
  fun <E : Any> add(entity: E): E = entity.also { Db.entities.add(it) }
  fun delete(entity: Any) {
    Db.entities.remove(entity)
  }
  fun <E, V> set(entity: E, attr: KMutableProperty1<in E, V>, value: V) = attr.set(entity, value)
}

inline fun <reified E : Any> entities(): List<E> = Db.entities.filterIsInstance<E>()

inline fun <reified E : Any, V> entities(attr: KProperty1<E, V>, value: V): List<E> = entities<E>().filter { attr.get(it) == value }

inline fun <reified E : Any, V> entity(attr: KProperty1<E, V>, value: V): E? = entities(attr, value).firstOrNull()

inline fun <reified E : Any, V> entityOnNonUniqueAttribute(attr: KProperty1<E, V>, value: V): E? = entity(attr, value)

fun Any.exists(): Boolean = Db.entities.contains(this)

fun <E : Any> E.takeIfExists(): E? = takeIf { it.exists() }
