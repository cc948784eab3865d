/*
 * Defines the errors raised while running JS predicates as a sealed RuntimeException hierarchy,
 * split into context failures and syntax failures; a syntax failure either wraps a cause from the
 * assembled final script or collects per-script messages that are rendered into one indented
 * report.
 */
package io.alrelin.consumer.kafka.filter.js.error

import io.alrelin.consumer.kafka.filter.js.model.Predicate.JsScriptName
import zio.prelude.NonEmptyList

sealed abstract class PredicateJsRunnerError(message: String, cause: Throwable = null)
  extends RuntimeException(message, cause)

object PredicateJsRunnerError {

  final case class ContextError(message: String, cause: Throwable)
    extends PredicateJsRunnerError(message, cause)

  sealed abstract class SyntaxError(message: String, cause: Throwable = null)
    extends PredicateJsRunnerError(message, cause)

  final case class SyntaxErrorOnConstructedFinalJsScript(message: String, cause: Throwable)
    extends SyntaxError(message, cause)

  /**
   * No cause is passed, so the exception's cause stays null and only the built message carries the
   * details.
   */
  final case class ScriptUnitSyntaxError(invalidScripts: NonEmptyList[(JsScriptName, String)])
    extends SyntaxError(ScriptUnitSyntaxError.constructErrorMessage(invalidScripts))

  object ScriptUnitSyntaxError {
    private def constructErrorMessage(invalidScripts: NonEmptyList[(JsScriptName, String)]): String = {

      def addMargin(margin: String, message: String): String = {
        // Splits on the platform line separator but rejoins with "\n", so an error "a\nb" becomes
        // "    | a\n    | b".
        message.split(System.lineSeparator()).map(margin + _).mkString("\n")
      }

      def errorForScript(name: String, errorMessage: String): String =
        // The '#' margin is used because the "    | " prefixes inserted into messages would be
        // stripped by the default '|' margin.
        s"""#  for script named "$name":
            #${addMargin("    | ", errorMessage)}
            #""".stripMargin('#')

      s"""#Invalid js scripts provided:
          #
          #${invalidScripts.map { case (name, error) => errorForScript(name, error) }.mkString("\n")}""".stripMargin('#')
    }
  }
}
