// Stands in for Fleet's API: queries over the in-memory entity store.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

fun <T> query(value: () -> T): () -> T = value

fun <T> (() -> T).asValuesFlow(): Flow<T> = Db.version.map { invoke() }.distinctUntilChanged()
