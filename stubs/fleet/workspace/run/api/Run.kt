// Stands in for Fleet's API: a run node's standard output.
package fleet.workspace.run.api

import fleet.common.run.api.RunNodeEntity

fun getStandardOutputEntity(runNodeEntity: RunNodeEntity): StringBuffer = runNodeEntity.standardOutput

fun appendStdout(stdout: StringBuffer, text: String) {
  stdout.append(text)
}
