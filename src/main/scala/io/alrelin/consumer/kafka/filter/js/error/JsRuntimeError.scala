/*
 * Exceptions for failures of a JavaScript filter predicate: a non-Boolean result, a timeout, a
 * script error and a record deserialization failure. Being sealed, they can be matched
 * exhaustively.
 */
package io.alrelin
package consumer
package kafka
package filter
package js
package error

import io.alrelin.consumer.kafka.AlrelinConsumer.DeserializationException
import org.graalvm.polyglot.PolyglotException

import scala.jdk.CollectionConverters.IterableHasAsScala

sealed abstract class JsRuntimeError(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

object JsRuntimeError {

  final case class NotBoolean(cause: Throwable)
      extends JsRuntimeError(
        "The value returned by the JS code is not a Boolean",
        cause
      )

  final case class Timeout(message: String) extends JsRuntimeError(message)

  /**
   * The message embeds the GraalVM error text followed by the JS frames from extractJsStacktrace,
   * one per line.
   */
  final case class ScriptError(cause: PolyglotException)
      extends JsRuntimeError(
        s"An error occurred while executing the JavaScript predicate: ${cause.getMessage} at:\n${extractJsStacktrace(cause)}",
        cause
      )

  /**
   * The wrapped DeserializationException is not kept; its inner cause becomes this error's cause.
   */
  final case class DeserializationError(cause: DeserializationException)
      extends JsRuntimeError(
        "Record deserialization error",
        cause.cause
      )

  private def extractJsStacktrace(polyglotException: PolyglotException): String =
    // Keeps guest frames whose source is not named "Unnamed", strips the "<js>" prefix, and yields
    // an empty string when no frame qualifies.
    polyglotException
      .getPolyglotStackTrace()
      .asScala
      // only report the guest frames coming from the js code
      .filter(frame => frame.isGuestFrame && frame.getSourceLocation.getSource.getName != "Unnamed")
      .map(frame => frame.toString.stripPrefix("<js>").strip())
      .mkString("\n")
}
