/*
 * Runs JavaScript predicates against text records through the live runner and checks what scripts
 * see and how each failure is reported. Each script is named f0, f1 and so on in the given order.
 * A record matches only if every script returns true. Scripts run in order and stop at the first
 * false. The cases cover the bindings for key, value and headers, helpers added by the init
 * script, syntax errors, a result that is not a Boolean, timeouts, exceptions thrown by a script,
 * and values that cannot be deserialized.
 */
package io.alrelin.consumer.kafka.filter.js

import io.alrelin.TestSupport.*
import io.alrelin.consumer.kafka.AlrelinConsumer.DeserializationException
import io.alrelin.consumer.kafka.Domain.{Deserializer, Message, ZioDeserializer}
import io.alrelin.consumer.kafka.FilteredRecord.Content
import io.alrelin.consumer.kafka.FilterResult
import io.alrelin.consumer.kafka.FilterResult.FilteringError.{ConsumerException, PredicateExecutionException}
import io.alrelin.consumer.kafka.filter.FilterTargetCompat
import io.alrelin.consumer.kafka.filter.js.error.JsRuntimeError.{NotBoolean, ScriptError, Timeout}
import io.alrelin.consumer.kafka.filter.js.error.PredicateJsRunnerError.ScriptUnitSyntaxError
import io.alrelin.consumer.kafka.filter.js.model.Predicate.{JsScriptCode, JsScriptName, JsScripts}
import io.alrelin.consumer.kafka.filter.js.service.{PredicateJsRunner, PredicateJsRunnerLive}
import io.alrelin.serde.deserializers.Deserializers
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.*

import java.nio.ByteBuffer
import scala.collection.immutable.SeqMap

/**
 * A single runner is built lazily and shared by every test instance, so its layer is set up only
 * once per run.
 */
object JsPredicateTest {
  private lazy val runner = run(ZIO.service[PredicateJsRunner].provide(PredicateJsRunnerLive.layer))
}

class JsPredicateTest {
  import JsPredicateTest.runner

  /**
   * The SeqMap keeps the scripts in the order given, so f0 runs before f1. The `toOption.get`
   * calls throw at once if a name or code is rejected.
   */
  private def scripts(codes: Seq[String]) =
    JsScripts.make(SeqMap(codes.zipWithIndex.map((c, i) => JsScriptName.make(s"f$i").toOption.get -> JsScriptCode.make(c).toOption.get)*)).toOption.get

  private val json   = ZioDeserializer.forValue(Deserializers.jsonDeserializer)
  private val string = ZioDeserializer.forValue(Deserializers.stringDeserializer)

  /**
   * Builds one predicate inside a scope and tests all records with it, so the records are
   * evaluated one after another by the same predicate. This is how the timeout test shows that a
   * predicate still works after one record timed out.
   */
  private def evalAll(rs: Seq[Message], value: Deserializer, maxTime: Duration, codes: String*): Seq[FilterResult] =
    run(ZIO.scoped(runner.makeJsPredicate(scripts(codes)).flatMap { predicate =>
      val filter = FilterTargetCompat.toFilter(predicate(_, maxTime))
      ZIO.foreach(rs)(r => filter.test(r, ZioDeserializer.forKey(Deserializers.stringDeserializer).deserialize(r), value.deserialize(r)))
    }))

  private def eval(r: Message, value: Deserializer, maxTime: Duration, codes: String*): FilterResult = evalAll(Seq(r), value, maxTime, codes*).head

  private def matches(r: Message, value: Deserializer, codes: String*): Boolean = eval(r, value, 5.seconds, codes*).matching

  /**
   * Expects a non-matching result with a PredicateExecutionException and returns the error it
   * wraps; any other outcome fails the test and shows the result.
   */
  private def error(r: Message, value: Deserializer, code: String): Throwable = {
    val res = eval(r, value, 5.seconds, code)
    assertFalse(res.matching)
    res.filteringError match {
      case Some(PredicateExecutionException(e)) => e
      case other                                => fail(s"$code gave $other")
    }
  }

  /**
   * The header h appears twice, so scripts see it as an array. The header single appears once, so
   * scripts see it as a plain string.
   */
  private val rec = text("k1", """{"n":3,"tags":["a"]}""", "h" -> "a", "h" -> "b", "single" -> "x")

  @Test def filtersRecordsWithAScript(): Unit = {
    val script = """return record.key === "k1" && value.n > 2 && headers.single === "x""""
    // The second record fails on its key and the third fails on n = 1; only the first passes all
    // three conditions.
    val res    = evalAll(Seq(rec, text("k2", """{"n":3}"""), text("k1", """{"n":1}""", "single" -> "x")), json, 5.seconds, script)
    assertEquals(Seq(true, false, false), res.map(_.matching))
    assertEquals(Some("""{"n":3,"tags":["a"]}"""), res.head.value match { case Content.Loaded(d) => d.map(_.value); case _ => None })
  }

  @Test def exposesKeyValueAndHeaders(): Unit = {
    assertTrue(matches(rec, json, """return typeof key === "string" && value.tags[0] === "a""""))
    assertTrue(matches(rec, string, """return typeof value === "string" && value.startsWith("{")"""))
    // The value is the 4-byte big-endian int 41, so the script sees a JavaScript number and 41 + 1
    // === 42. The key is still read as a string.
    val int = record("7".getBytes, ByteBuffer.allocate(4).putInt(41).array())
    assertTrue(matches(int, ZioDeserializer.forValue(Deserializers.intDeserializer), "return value + 1 === 42 && key === \"7\""))
    // A null key and null value show up as JavaScript null, and so does serializedKeySize.
    assertTrue(matches(text(null, null), json, "return key === null && value === null && serializedKeySize === null"))
    assertTrue(matches(rec, json, """return Array.isArray(headers.h) && headers.h.length === 2 && headers.h[1] === "b""""))
    assertTrue(matches(rec, json, "return true", "return value.n === 3"))
    assertFalse(matches(rec, json, "return true", "return false"))
    // The second script would throw, but it never runs after the first returns false, so the
    // result carries no error.
    val shortCircuit = eval(rec, json, 5.seconds, "return false", "if (true) throw new Error('never'); return true")
    assertEquals((false, None), (shortCircuit.matching, shortCircuit.filteringError))
  }

  @Test def initScriptHelpers(): Unit =
    // The init script adds isEmpty and isBlank to strings. It adds between to numbers: bounds may
    // come in either order and exclude the ends unless the third argument is true, so 10 is not
    // between 1 and 10, but 10 is between 10 and 1 inclusive. includesValue and includesKey on
    // headers take either a value or a predicate.
    for (code <- Seq(
      """return "".isEmpty() && !"a".isEmpty()""",
      """return " \t".isBlank() && "".isBlank() && !" a ".isBlank()""",
      "return (5).between(10, 1) && !(10).between(1, 10) && (10).between(10, 1, true) && !(11).between(1, 10, true)",
      """return headers.includesValue("x") && !headers.includesValue("y") && headers.includesValue(v => v === "x")""",
      """return headers.includesKey("single") && !headers.includesKey("z") && headers.includesKey(k => k.startsWith("si"))""",
      """const keys = []; for (const k in value) keys.push(k); for (const k in value.tags[0]) keys.push(k); return keys.join() === "n,tags,0""""
    )) assertTrue(matches(rec, json, code), code)

  @Test def reportsEachError(): Unit = {
    // Building the predicate fails before any record is tested. Only f1 and f2 are listed: "return
    // (" is malformed, and the message for "true", which has no return, mentions 'return'.
    val syntax = runExit(ZIO.scoped(runner.makeJsPredicate(scripts(Seq("return true", "return (", "true")))))
    syntax.causeOption.flatMap(_.failureOption) match {
      case Some(e: ScriptUnitSyntaxError) =>
        assertEquals(List("f1", "f2"), e.invalidScripts.toList.map(_._1))
        assertTrue(e.getMessage.contains("\"f2\"") && e.getMessage.contains("'return'"), e.getMessage)
      case other => fail(s"$other")
    }
    assertTrue(error(rec, json, "return 1").isInstanceOf[NotBoolean])
    // The loop never ends for the first record, so it times out after 300 ms. The second record
    // still evaluates normally on the same predicate.
    val timed = evalAll(Seq(text("k", "1"), text("k", "2")), json, 300.millis, "while (value === 1) {} return true")
    assertTrue(timed.head.filteringError.exists { case PredicateExecutionException(_: Timeout) => true; case _ => false }, timed.toString)
    assertEquals((true, None), (timed(1).matching, timed(1).filteringError))
    error(rec, json, "if (key) throw new Error('boom'); return true") match {
      case e: ScriptError => assertTrue(e.getMessage.contains("boom"), e.getMessage)
      case other          => fail(s"$other")
    }
    // The value is not JSON, so the script cannot be given a value. The result reports a
    // ConsumerException wrapping a DeserializationException, not a script error.
    val bad = eval(text("k", "not json"), json, 5.seconds, "return value === 1")
    assertFalse(bad.matching)
    assertTrue(bad.value.isInstanceOf[Content.LoadFailed])
    bad.filteringError match {
      case Some(ConsumerException(e)) => assertTrue(e.isInstanceOf[DeserializationException])
      case other                      => fail(s"$other")
    }
  }
}
