// Stands in for Fleet's API: an opened project root.
package fleet.common.fs

import fleet.api.FileAddress
import fleet.api.ProjectRootId

class SharedProjectRootEntity(val id: ProjectRootId, val fileAddress: FileAddress) {
  companion object {
    val IdAttr = SharedProjectRootEntity::id
  }
}
