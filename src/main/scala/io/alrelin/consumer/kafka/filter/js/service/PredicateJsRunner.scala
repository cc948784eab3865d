/*
 * Turns user JavaScript filter scripts into record predicates that run on a GraalVM polyglot
 * context. makeJsPredicate builds a scoped context on the blocking executor and evaluates each
 * script as its own named function, collecting every syntax error. It then evaluates a final
 * script whose returned function joins all those functions with &&. The resulting JsPredicate runs
 * one record at a time under a single-permit semaphore and a timeout, and turns every failure into
 * a non-matching FilterResult. The user functions must be loaded before the final function is
 * called, because it calls them by their generated names.
 */
package io.alrelin.consumer.kafka.filter.js.service

import io.alrelin.consumer.kafka.FilterResult.FilteringError.{ConsumerException, PredicateExecutionException}
import io.alrelin.consumer.kafka.filter.MemoizedRecord
import io.alrelin.consumer.kafka.filter.js.error.JsRuntimeError.*
import io.alrelin.consumer.kafka.filter.js.error.PredicateJsRunnerError.{
  ScriptUnitSyntaxError,
  SyntaxError,
  SyntaxErrorOnConstructedFinalJsScript
}
import io.alrelin.consumer.kafka.filter.js.error.PredicateJsRunnerError
import io.alrelin.consumer.kafka.filter.js.model.Predicate.{JsPredicate, JsScriptCode, JsScripts}
import io.alrelin.consumer.kafka.filter.js.model.ProxyOnRecord
import io.alrelin.consumer.kafka.{FilterResult, FilteredRecord}
import org.graalvm.polyglot.*
import zio.*
import zio.prelude.{ForEachOps, NonEmptyList}

import java.time.Duration as JDuration

trait PredicateJsRunner:

  /**
   * Scope is mainly to close the context
   */
  def makeJsPredicate(jsScripts: JsScripts): ZIO[Scope, PredicateJsRunnerError, JsPredicate]

object PredicateJsRunnerLive:
  private val underlyingLayer: URLayer[Engine, PredicateJsRunner] = ZLayer {
    for engine <- ZIO.service[Engine]
    yield new PredicateJsRunnerLive(engine)
  }

  /**
   * The Engine comes from EngineProvider.layer, so callers need to provide nothing and only see a
   * TaskLayer.
   */
  val layer: TaskLayer[PredicateJsRunner] = ZLayer.make[PredicateJsRunner](EngineProvider.layer, underlyingLayer)

final class PredicateJsRunnerLive private (engine: Engine) extends PredicateJsRunner:

  override def makeJsPredicate(jsScripts: JsScripts): ZIO[Scope, PredicateJsRunnerError, JsPredicate] =
    // polyglot calls run on the blocking pool executor
    for
      // onExecutor below moves context creation, script loading and final evaluation as one chain
      // onto this blocking executor.
      executor <- ZIO.blockingExecutor
      jsPredicate <- ContextProvider
        .buildContext(engine)
        .mapError(error => PredicateJsRunnerError.ContextError(error.getMessage, error))
        .flatMap { context =>
          makeJsPredicate(jsScripts, context)
        }
        .onExecutor(executor)
    yield jsPredicate

  private def wrapInFunction(name: String, jsScript: JsScriptCode): String =
    // The user code becomes a function body, so its `return` ends that function, and the `record`
    // parameter shadows the global `record`. Example: for index 0 and body "return true", this
    // gives "function __user_filter1(record) {\nreturn true\n}".
    s"function $name(record) {\n" + jsScript + "\n}"

  /**
   * One-based: index 0 gives "__user_filter1". buildScript relies on the same numbering to call
   * these functions.
   */
  private def computeFilterFunctionName(index: Int): String = s"__user_filter${index + 1}"

  /**
   * graal context.eval is impure. It has an observable side-effect. JsScripts evaluation is therefore wrapped in a ZIO.
   * The errors of all the non-parsable jsScripts are accumulated
   */
  private def loadFilterFunction(
    jsScripts: JsScripts,
    context: Context
  ): IO[ScriptUnitSyntaxError, Unit] =
    // Each script maps to an Option of (name, message) instead of failing, so one bad script does
    // not hide errors in the others. The source is named "$name.js" so Graal messages point at the
    // script name.
    jsScripts.toList.zipWithIndex
      .forEach { case ((name, code), index) =>
        // This is a plain substring test on the raw text, not a parse. A script without it is
        // reported without ever being evaluated.
        if code.contains("return") then
          ZIO
            .attemptBlocking(
              context.eval(
                Source
                  .newBuilder("js", wrapInFunction(name = computeFilterFunctionName(index), code), s"$name.js")
                  .build()
              )
            )
            .fold(
              error => Some(name -> error.getMessage),
              _ => None
            )
        else
          ZIO.some(
            name ->
              "script does not contain the 'return' JS keyword"
          )
      }
      .flatMap { errors =>
        // If no script produced an error the result is unit; otherwise every message fails
        // together as one ScriptUnitSyntaxError.
        NonEmptyList
          .fromIterableOption(errors.flatten)
          .fold(ZIO.unit)(someErrors => ZIO.fail(PredicateJsRunnerError.ScriptUnitSyntaxError.apply(someErrors)))
      }

  private def buildScript(
    jsScripts: JsScripts
  ): String =
    // For three scripts this gives
    // "__user_filter1(record)&&__user_filter2(record)&&__user_filter3(record)". JS &&
    // short-circuits, so later filters are skipped once one returns false. reduce throws on an
    // empty range, so at least one script is required.
    val returnExpression: String = (0 until jsScripts.size)
      .map(i => s"${computeFilterFunctionName(i)}(record)")
      .reduce((a, b) => a ++ "&&" ++ b)
    // The outer function runs once at evaluation. Its global getters let user code write `value`
    // instead of `record.value`. The returned function runs per record: lazy properties call the
    // host only on first access and then replace the getter with the computed value. The
    // serialized sizes are read eagerly. `record` is redefined on globalThis on each call, which
    // works because the property stays configurable.
    s"""(function () {
            const defineLazyProperty = function (target, propName, f) {
                Object.defineProperty(target, propName, {
                    configurable: true,
                    get: function () {
                        const computedValue = f();
                        Object.defineProperty(this, propName, {
                            value: computedValue
                        });
                        return computedValue;
                    }
                });
            }

            const defineLazyGet = function(target, propName, f) {
                Object.defineProperty(target, propName, {
                    configurable: true,
                    get: f
                });
            }

            const defineReadOnlyProperty = function(target, propName, value) {
                Object.defineProperty(target, propName, {
                    configurable: true,
                    writable: false,
                    value: value
                })
            }

            defineLazyGet(globalThis, 'key', () => globalThis.record.key);
            defineLazyGet(globalThis, 'value', () => globalThis.record.value);
            defineLazyGet(globalThis, 'headers', () => globalThis.record.headers);
            defineLazyGet(globalThis, 'serializedKeySize', () => globalThis.record.serializedKeySize);
            defineLazyGet(globalThis, 'serializedValueSize', () => globalThis.record.serializedValueSize);
            defineLazyGet(globalThis, 'keySchemaId', () => globalThis.record.keySchemaId);
            defineLazyGet(globalThis, 'valueSchemaId', () => globalThis.record.valueSchemaId);
            defineLazyGet(globalThis, 'offset', () => globalThis.record.offset);
            defineLazyGet(globalThis, 'partition', () => globalThis.record.partition);


            return function (__record__) {

                const record = {};

                defineLazyProperty(record, 'key', () => __coerce__(__record__.keyType(), __record__.key()));
                defineLazyProperty(record, 'value', () => __coerce__(__record__.valueType(), __record__.value()));
                defineLazyProperty(record, 'headers', () => __record__.headers());
                defineLazyProperty(record, 'keySchemaId', () => __record__.keySchemaId());
                defineLazyProperty(record, 'valueSchemaId', () => __record__.valueSchemaId());
                defineLazyProperty(record, 'offset', () => __record__.offset());
                defineLazyProperty(record, 'partition', () => __record__.partition());

                defineReadOnlyProperty(record, 'serializedKeySize', __record__.serializedKeySize());
                defineReadOnlyProperty(record, 'serializedValueSize', __record__.serializedValueSize());

                defineReadOnlyProperty(globalThis, 'record', record);

                return $returnExpression;
            }
      }
    )()"""

  /**
   * JS script are user scripts. Some can be computationally greedy or even be an infinite loop. The resulting
   * [[JsPredicate]] stops script execution after a certain amount of time. A [[Semaphore]] keeps 2 predicates from
   * running at once on a given [[Context]]
   */
  private def makeJsPredicate(
    jsScripts: JsScripts,
    context: Context
  ): IO[SyntaxError, JsPredicate] =
    for
      // One permit per predicate, and so per context, serializes executions on that context.
      semaphore <- Semaphore.make(permits = 1)
      // This must run before the final script, whose returned function calls the __user_filterN
      // functions.
      _         <- loadFilterFunction(jsScripts, context)

      jsPredicateValue <- ZIO
        .attemptBlocking {
          // The Value returned here is the per-record JS function that the predicate executes.
          context.eval("js", buildScript(jsScripts))
        }
        .mapError(throwable => SyntaxErrorOnConstructedFinalJsScript(throwable.getMessage, throwable))
    yield makeJsPredicate(
      jsPredicateValue,
      context,
      semaphore
    )

  private def makeJsPredicate(
    jsPredicateValue: Value,
    context: Context,
    semaphore: Semaphore
  ): JsPredicate =
    // A ClassCastException means the script result could not be read as a boolean. A host
    // exception while the key or value failed to load is reported as that load error, with the key
    // checked first. Anything else is wrapped as a script or execution error.
    def narrowPredicateError(
      throwable: Throwable,
      key: FilteredRecord.Content,
      value: FilteredRecord.Content
    ): FilterResult.FilteringError =
      throwable match
        case castException: ClassCastException =>
          PredicateExecutionException(NotBoolean(castException))
        case polyglotException: PolyglotException =>
          val consumerException: Option[ConsumerException] = (key, value) match
            case (FilteredRecord.Content.LoadFailed(error), _) if polyglotException.isHostException =>
              Some(ConsumerException(error))
            case (_, FilteredRecord.Content.LoadFailed(error)) if polyglotException.isHostException =>
              Some(ConsumerException(error))
            case _ => None

          consumerException.getOrElse(PredicateExecutionException(ScriptError(polyglotException)))
        case _ => PredicateExecutionException(throwable)

    /**
     * @param proxyOnRecord
     *   The current record
     * @return
     *   The predicate result; on interruption, the context is interrupted
     */
    def executeInterrupt(proxyOnRecord: ProxyOnRecord): Task[Boolean] =
      val interruptTimeout = 1.second
      // If the fiber is interrupted, for example by the timeout below, the cancel effect
      // interrupts the Graal context with a 1 second limit. Failure of that cancel effect becomes
      // a defect.
      ZIO.attemptBlockingCancelable(jsPredicateValue.execute(proxyOnRecord).asBoolean())(
        ZIO.attemptBlocking(context.interrupt(interruptTimeout)).orDie
      )

    (memoizedRecord: MemoizedRecord, maxTime: JDuration) =>
      for
        proxyOnRecord <- ProxyOnRecord.make(memoizedRecord)
        // The timeout sits inside withPermit, so time spent waiting for the permit does not count
        // toward maxTime. Any error gives matching = false with the narrowed error. In both
        // branches the key and value contents are read from the proxy after execution.
        filterResult <- semaphore
          .withPermit(
            executeInterrupt(proxyOnRecord)
              .timeoutFail(Timeout(s"Predicate execution longer than ${maxTime.toMillis}ms"))(maxTime)
          )
          .foldZIO(
            error =>
              for
                key   <- proxyOnRecord.keyContent
                value <- proxyOnRecord.valueContent
              yield FilterResult(
                matching = false,
                key = key,
                value = value,
                filteringError = Some(narrowPredicateError(error, key, value))
              ),
            result =>
              proxyOnRecord.keyContent.zipWith(proxyOnRecord.valueContent)((key, value) =>
                FilterResult(matching = result, key = key, value = value)
              )
          )
      yield filterResult
