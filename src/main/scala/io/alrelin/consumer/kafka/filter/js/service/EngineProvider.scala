/*
 * Builds one GraalJS Engine on a blocking thread and exposes it as a ZLayer, so every context
 * built from it shares these options.
 */
package io.alrelin.consumer.kafka.filter.js.service

import org.graalvm.polyglot.*
import zio.{Task, TaskLayer, ZIO, ZLayer}

/** Service that provide JS interpreter.
  */
object EngineProvider {
  /**
   * Turns on strict mode, ignores JVM system properties, and removes console, print, eval, with,
   * the Java package globals and the polyglot built-ins, and it permits experimental option keys.
   */
  val engine: Task[Engine] = ZIO.attemptBlocking {
    Engine
      .newBuilder("js")
      .useSystemProperties(false)
      .allowExperimentalOptions(true)
      .option("engine.WarnInterpreterOnly", "false")
      .option("js.strict", "true")
      .option("js.foreign-object-prototype", "true")
      .option("js.console", "false")
      .option("js.global-arguments", "false")
      .option("js.global-property", "false")
      .option("js.graal-builtin", "false")
      .option("js.load-from-classpath", "false")
      .option("js.java-package-globals", "false")
      .option("js.polyglot-builtin", "false")
      .option("js.polyglot-evalfile", "false")
      .option("js.print", "false")
      .option("js.charset", "UTF-8")
      .option("js.disable-eval", "true")
      .option("js.disable-with", "true")
      .build()
  }
  val layer: TaskLayer[Engine] = ZLayer(engine)
}
