/*
 * Defines the function type that a JS filter takes and refined types for script names, script code
 * and named script collections. Each refined type rejects empty values when built through its
 * checked constructor, and `unsafe` lets only the js package skip that check.
 */
package io.alrelin.consumer.kafka.filter.js.model

import io.alrelin.consumer.kafka.FilterResult
import io.alrelin.consumer.kafka.filter.MemoizedRecord
import zio.prelude.{Assertion, Subtype}
import zio.{Duration, UIO}

import scala.collection.immutable.SeqMap

object Predicate {
  /**
   * The UIO result type means a predicate reports every outcome as a FilterResult and has no typed
   * error channel.
   */
  type JsPredicate = (MemoizedRecord, Duration) => UIO[FilterResult]

  object JsScriptName extends Subtype[String] {
    inline override def assertion = Assertion.notEqualTo("") && !Assertion.contains("\n")
  }
  type JsScriptName = JsScriptName.Type

  object JsScriptCode extends Subtype[String] {
    inline override def assertion = Assertion.notEqualTo("")

    /**
     * `wrap` does not run the assertion, so callers in the js package must ensure the code is not
     * empty.
     */
    private[js] def unsafe(string: String): JsScriptCode = wrap(string)
  }
  type JsScriptCode = JsScriptCode.Type

  object JsScripts extends Subtype[SeqMap[JsScriptName, JsScriptCode]] {
    override def assertion = Assertion.notEqualTo(SeqMap.empty[JsScriptName, JsScriptCode])

    private[js] def unsafe(seqMap: SeqMap[JsScriptName, JsScriptCode]): JsScripts = wrap(seqMap)
  }
  type JsScripts = JsScripts.Type

}
