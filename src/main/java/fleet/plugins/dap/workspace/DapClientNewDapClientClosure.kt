/*
 * Receives Debug Adapter Protocol events and requests from the adapter through lsp4j and turns
 * them into debug-session state changes and plugin-scope work. Most handlers drop a null argument,
 * log a trace line, do their own work and then call the interface's default method. Stop and
 * continue events write the shared session state directly, while exit, termination, progress,
 * output and terminal requests are handed to pluginScope as async changes or sagas bound to
 * debugSessionEntity. The progress handlers share progressProviders, keyed by the adapter's
 * progress id: updates read it and progress end removes the entry.
 */
package fleet.plugins.dap.workspace

import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.BackendProgressState
import fleet.common.SimpleProgressProvider
import fleet.common.debug.DebugSessionEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugSuspensionId
import fleet.util.UID

import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Semaphore

import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.InvalidatedEventArguments
import org.eclipse.lsp4j.debug.LoadedSourceEventArguments
import org.eclipse.lsp4j.debug.MemoryEventArguments
import org.eclipse.lsp4j.debug.ModuleEventArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient

/**
 * Adapter-facing client for one debug session; the semaphore and parent output id are only passed
 * on to runInTerminal work.
 */
class DapClientNewDapClientClosure internal constructor(debugSessionDeferred: CompletableDeferred<DebugSession>,
                             private val pluginScope: PluginScope,
                             private val debugSessionEntity: DebugSessionEntity,
                             private val progressProviders: ConcurrentHashMap<String, SimpleProgressProvider>,
                             private val parentOutput: UID?,
                             private val parentOutputSemaphore: Semaphore)
  : IDebugProtocolClient, DapClientContext {
  /**
   * Exposes the lazily resolved session to DapClientContext users.
   */
  override val debugSession: DebugSession get() = _debugSession

  // completed by the adapter's initialized event, after which it takes configuration requests
  val initializedEvent = CompletableDeferred<Unit>()

  /**
   * Built once, on first access, from the closure wrapping debugSessionDeferred; every later read
   * returns the same instance.
   */
  private val _debugSession: DebugSession by lazy(DapClientNewDapClientDebugSessionClosure1x2(debugSessionDeferred))

  override fun initialized() {
    DapClient.log.trace("initialized")
    // Completing a CompletableDeferred a second time returns false and changes nothing, so a
    // repeated initialized event has no effect.
    initializedEvent.complete(Unit)
    super.initialized()
  }

  override fun stopped(args: StoppedEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "stopped: ${args}" }
    // The numeric DAP thread id goes through its decimal text into UID.fromString, so threadId 7
    // is parsed from "7"; a stop with no thread id still records a suspension, under a fresh
    // random UID.
    val threadId = args.threadId?.toString()?.let { UID.fromString(it) } ?: UID.random()
    // The state is written before the default handler runs, so observers see Suspended as soon as
    // the event is handled.
    _debugSession.state.value = DebugSessionState.Suspended(DebugSuspensionId(threadId))
    super.stopped(args)
  }

  override fun continued(args: ContinuedEventArguments?) {
    DapClient.log.trace { "continued: ${args}" }
    // This handler does not check for null, so a continued event with no arguments still switches
    // the session to Running.
    _debugSession.state.value = DebugSessionState.Running
    super.continued(args)
  }

  override fun exited(args: ExitedEventArguments?) {
    DapClient.log.trace { "exited: ${args}" }
    // The entity change is queued asynchronously; this handler returns without waiting for it.
    pluginScope.changeAsync(DapClientNewDapClientExitedClosure1x2(debugSessionEntity))
    super.exited(args)
  }

  override fun terminated(args: TerminatedEventArguments?) {
    DapClient.log.trace("terminated")
    pluginScope.changeAsync(DapClientNewDapClientTerminatedClosure1x1(debugSessionEntity))
    super.terminated(args)
  }

  override fun thread(args: ThreadEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "thread: ${args}" }
    super.thread(args)
  }

  override fun output(args: OutputEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "output: `${args.output}`" }
    // Output is processed in a saga tied to the session entity rather than on the adapter's event
    // thread.
    pluginScope.saga(debugSessionEntity, body = DapClientNewDapClientOutputClosure1x2(debugSessionEntity, args))
    super.output(args)
  }

  override fun breakpoint(args: BreakpointEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "breakpoint: $args" }
    super.breakpoint(args)
  }

  override fun module(args: ModuleEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "module: $args" }
    super.module(args)
  }

  override fun loadedSource(args: LoadedSourceEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "loadedSource: $args" }
    super.loadedSource(args)
  }

  override fun process(args: ProcessEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "process: $args" }
    super.process(args)
  }

  override fun capabilities(args: CapabilitiesEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "capabilities: $args" }
    super.capabilities(args)
  }

  override fun progressStart(args: ProgressStartEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "progressStart: $args" }

    // A new random id is created for each progress, the message defaults to empty, cancellable
    // defaults to false, and the adapter's 0 to 100 percentage becomes a fraction, so 45 becomes
    // 0.45; a missing percentage stays null.
    val progress = BackendProgress(BackendProgressId(UID.random()),
                                   args.title,
                                   args.message ?: "",
                                   "",
                                   BackendProgressState.RUNNING,
                                   false,
                                   args.cancellable ?: false,
                                   args.percentage?.let { it / 100.0 })
    // The map, the arguments and this client are passed to the async change along with the
    // progress value.
    pluginScope.changeAsync(DapClientNewDapClientProgressStartClosure1x2(progress, pluginScope, progressProviders, args, this))
    super.progressStart(args)
  }

  override fun progressUpdate(args: ProgressUpdateEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "progressUpdate: $args" }
    // get returns null when no provider is stored under this progress id, and that null is passed
    // on to the update closure.
    val progressProvider = progressProviders[args.progressId]
    pluginScope.changeAsync(DapClientNewDapClientProgressUpdateClosure1x2(progressProvider, args))
    super.progressUpdate(args)
  }

  override fun progressEnd(args: ProgressEndEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "progressEnd: $args" }
    // Removing the entry means later updates carrying the same id find no provider; remove returns
    // null if the id was never stored.
    val progressProvider = progressProviders.remove(args.progressId)
    pluginScope.changeAsync(DapClientNewDapClientProgressEndClosure1x2(progressProvider))
    super.progressEnd(args)
  }

  override fun invalidated(args: InvalidatedEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "invalidated: ${args}" }
    super.invalidated(args)
  }

  override fun memory(args: MemoryEventArguments?) {
    if (args == null) return
    DapClient.log.trace { "memory: ${args}" }
    super.memory(args)
  }

  override fun runInTerminal(args: RunInTerminalRequestArguments?): CompletableFuture<RunInTerminalResponse> {
    DapClient.log.trace { "runInTerminal: $args" }
    // The future goes back to lsp4j at once, and the adapter gets its response only when the
    // future is completed.
    val future = CompletableFuture<RunInTerminalResponse>()
    if (args == null) {
      // A request without arguments is answered with an exceptional completion instead of a
      // response.
      future.completeExceptionally(NullPointerException())
      return future
    }
    pluginScope.saga(debugSessionEntity,
                     body = DapClientNewDapClientRunInTerminalClosure1x3(this, args, parentOutput, parentOutputSemaphore,
                                                                         debugSessionEntity, future))
    return future
  }
}
