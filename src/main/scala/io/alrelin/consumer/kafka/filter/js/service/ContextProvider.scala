/*
 * Builds sandboxed GraalJS contexts on a shared Engine and loads helper functions into each one
 * before handing it out. buildContext is scoped: it creates the context and evaluates the init
 * script on a blocking thread, and it force-closes the context when the enclosing Scope ends.
 * Filter scripts run in that context can then call __coerce__ and the added prototype methods.
 */
package io.alrelin.consumer.kafka.filter.js.service

import org.graalvm.polyglot.*
import zio.{RIO, ZIO}

object ContextProvider {
  /**
   * __coerce__ returns strings unchanged, passes numbers through Number ("12" becomes 12) and
   * otherwise tries JSON, so '{"a":1}' becomes an object while 'abc' stays 'abc' because the
   * failed parse is caught. The final forEach marks the added methods non-enumerable, so for-in
   * loops over parsed records don't visit them.
   */
  private val initScript: String = """function __tryParseJson__(data) {
       |  if (data === null) {
       |    return null;
       |  } else if (typeof(data) !== "string") {
       |    return data;
       |  } else {
       |    try {
       |      return JSON.parse(data);
       |    } catch(e) {
       |      return data;
       |    }
       |  }
       |};
       |
       |function __coerce__(dataType, data) {
       |  if (data === null) {
       |    return null;
       |  } else if (dataType === "string") {
       |    return data;
       |  } else if (dataType === "number") {
       |    return Number(data);
       |  } else {
       |    return __tryParseJson__(data);
       |  }
       |};
       |
       |String.prototype.isEmpty = function() {
       |    return this.length === 0;
       |};
       |
       |String.prototype.isBlank = function() {
       |    return (this.length === 0 || !this.trim());
       |};
       |
       |Number.prototype.between = function(a, b, inclusive) {
       |  if (typeof(a) !== "number" || typeof(b) !== "number") {
       |    throw `Invalid parameters passed to the 'Number.between'. Call: was '${this}.between(${a}, ${b})' but numbers must be provided.`
       |  }
       |
       |  const min = Math.min(a, b),
       |    max = Math.max(a, b);
       |
       |  return inclusive ? this >= min && this <= max : this > min && this < max;
       |};
       |
       |Object.prototype.includesValue = function(arg) {
       |  if (typeof(arg) === "function") {
       |    return Object.values(this).find(value => arg(value)) !== undefined;
       |  } else {
       |    return Object.values(this).includes(arg);
       |  }
       |};
       |
       |Object.prototype.includesKey = function(arg) {
       |  if (typeof(arg) === "function") {
       |    return Object.keys(this).find(key => arg(key)) !== undefined;
       |  } else {
       |    return Object.keys(this).includes(arg);
       |  }
       |};
       |
       |[[String.prototype, "isEmpty"], [String.prototype, "isBlank"], [Number.prototype, "between"],
       | [Object.prototype, "includesValue"], [Object.prototype, "includesKey"]]
       |  .forEach(([proto, name]) => Object.defineProperty(proto, name, { enumerable: false }));
       |""".stripMargin

  /**
   * Created once and evaluated again in every new context.
   */
  private val initScriptSource = Source.create("js", initScript)

  private val polyglotAccess = PolyglotAccess
    .newBuilder()
    .allowBindingsAccess("js")
    .build()

  private val resourceLimits = ResourceLimits
    .newBuilder()
    .build()

  def buildContext(engine: Engine): RIO[zio.Scope, Context] = ZIO.acquireRelease {
    ZIO.attemptBlocking {
      val context = Context
        .newBuilder("js")
        .engine(engine)
        .resourceLimits(resourceLimits)
        .allowPolyglotAccess(polyglotAccess) // Stricter access
        .allowHostAccess(HostAccess.EXPLICIT) // Stricter Access
        .build()
      // The helpers must exist before any filter script runs, and an error here fails the acquire
      // effect.
      context.eval(initScriptSource)
      context
    }
  } { context =>
    // close(true) cancels any execution still running, and a failure while closing becomes a
    // defect because release cannot fail.
    ZIO.attemptBlocking(context.close(true)).orDie
  }

}
