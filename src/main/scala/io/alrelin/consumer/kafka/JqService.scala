package io.alrelin.consumer.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import net.thisptr.jackson.jq.{JsonQuery, Scope}

import scala.jdk.CollectionConverters._
import scala.collection.concurrent.TrieMap
import scala.util.Try

object JqService {

  private val om      = new ObjectMapper()
  private val jqScope = {
    val scope = Scope.newEmptyScope()
    scope.loadFunctions(classOf[Scope].getClassLoader)
    scope
  }

  /**
   * Compiled queries are kept by their source text and reused on later calls with the same
   * expression. The map is concurrent, as fibers may compile queries at the same time.
   */
  private val jqCache: TrieMap[String, JsonQuery] =
    TrieMap.empty

  private def jqCompile(jq: String) = jqCache.getOrElseUpdate(jq, JsonQuery.compile(jq))

  /** Project a json on a path
   */
  def projectAsJson(jq: String, json: String): Either[Throwable, String] =
    // Compile errors and JSON parse errors are both returned as Left.
    Try {
      val list = jqCompile(jq)
        .apply(jqScope, om.readTree(json))
        .asScala
      // No match yields "", one match yields that node's JSON text, and several yield the rendered
      // list as a JSON array.
      if (list.size < 2)
        list.headOption.map(_.toString).getOrElse("")
      else
        list.mkString("[", ",", "]")
    }.toEither

  /** Project a json on a path and force projection as string if there is a single match
   */
  def projectAsString(jq: String, json: String): Either[Throwable, String] =
    Try {
      val list = jqCompile(jq)
        .apply(jqScope, om.readTree(json))
        .asScala
      if (list.size < 2)
        // asText drops JSON quoting, so several string matches ["a","b"] become "a,b".
        list.headOption.map(_.asText()).getOrElse("")
      else
        list.map(_.asText()).mkString(",")
    }.toEither

}
