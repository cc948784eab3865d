/*
 * Checks data masking on the value deserializer of a consume flow. Masking rules are keyed by a
 * field path, and each carries a policy name. The flow helper builds deserializers that wrap the
 * raw bytes as text in a chosen format, and withDataMasking adds the rules on top. The result must
 * show the masked JSON and report each field it masked together with its policy. The cases also
 * cover formats that are not JSON, the JSON codec for rules, and size limits combined with
 * masking.
 */
package io.alrelin.datamasking

import io.alrelin.TestSupport.*
import io.alrelin.consumer.kafka.{AlrelinConsumer, ConsumeFilter, ConsumeFrom, ConsumeLimit}
import io.alrelin.consumer.kafka.Domain.{ConsumeFlow, Message}
import io.alrelin.datamasking.core.*
import io.alrelin.datamasking.core.Rule.*
import io.alrelin.serde.domain.{DeserializedData, DeserializedFormat, MaskedField}
import io.alrelin.serde.domain.DeserializedFormat.*
import io.circe.parser.{decode, parse}
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test


class DataMaskingTest {
  /**
   * Both deserializers simply decode the raw bytes as UTF-8 and tag the text with the given
   * format. Any masking therefore comes only from withDataMasking.
   */
  private def flow(format: DeserializedFormat) = {
    def as(bytes: Message => Array[Byte]) = (r: Message) => Some(DeserializedData(format, new String(bytes(r), "UTF-8")))
    run(ConsumeFlow(ConsumeFrom.Earliest, as(_.key), as(_.value), ConsumeFilter.NoFilter, ConsumeLimit.forever, None))
  }

  /**
   * Each path gets the policy name "policy <path>", so reported() can predict the masked fields
   * exactly.
   */
  private def rules(rs: (String, Rule)*) = RulesWithPolicyName(rs.map((path, rule) => path -> RuleWithPolicyName(rule, s"policy $path")).toMap)

  private def reported(paths: String*) = paths.map(p => MaskedField(p, s"policy $p")).toSet

  private def masked(f: ConsumeFlow, value: String) = run(f.valueDeserializer.deserialize(text("k", value))).get

  @Test def masksFieldsOfAJsonValue(): Unit = {
    val f   = flow(DeserializedJson).withDataMasking(rules("user.name" -> MaskFirst(2), "user.card" -> MaskLast(4, '#'), "user.pin" -> MaskAll()))
    val out = masked(f, """{"user":{"name":"Alice","card":"4111222233334444","pin":"1234","city":"Oslo"}}""")
    // MaskFirst(2) on "Alice" gives "**ice". MaskLast(4, '#') replaces the last four card digits.
    // MaskAll turns "1234" into the fixed "***" instead of one star per character. Fields without
    // a rule are left as they are.
    assertEquals(parse("""{"user":{"name":"**ice","card":"411122223333####","pin":"***","city":"Oslo"}}"""), parse(out.value))
    assertEquals(reported("user.name", "user.card", "user.pin"), out.maskedFields)
  }

  @Test def masksDottedKeysArraysNumbersAndBooleans(): Unit = {
    val json = parse("""{"a.b":"s","items":[{"sku":"x1"},{"sku":"y2"}],"price":3.14,"vip":true,"gone":null,"a":{"b":"kept"}}""").toOption.get
    // Backticks make "a.b" a single key, so the nested a.b stays "kept". A path through an array
    // masks every element. Numbers become 0 and booleans become false. A null field stays null and
    // is not reported as masked.
    val out  = DataMaskingProcessor.mask(rules("`a.b`" -> MaskAll(), "items.sku" -> MaskLast(1), "price" -> MaskAll(), "vip" -> MaskAll(), "gone" -> MaskAll()), json)
    assertEquals(parse("""{"a.b":"***","items":[{"sku":"x*"},{"sku":"y*"}],"price":0,"vip":false,"gone":null,"a":{"b":"kept"}}""").toOption.get, out.data)
    assertEquals(reported("`a.b`", "items.sku", "price", "vip"), out.maskedFields)
  }

  @Test def leavesNonJsonAndRefusesBytes(): Unit = {
    val rs = rules("a" -> MaskAll())
    // A string value is returned unchanged even though a rule exists, while a bytes value with
    // rules fails with a DeserializationException.
    assertEquals(DeserializedData(DeserializedString, "not {json"), masked(flow(DeserializedString).withDataMasking(rs), "not {json"))
    val error = run(flow(DeserializedBytes).withDataMasking(rs).valueDeserializer.deserialize(text("k", """{"a":"x"}""")).flip)
    assertTrue(error.isInstanceOf[AlrelinConsumer.DeserializationException])
    // With empty rules the same bytes value passes through unchanged.
    assertEquals("""{"a":"x"}""", masked(flow(DeserializedBytes).withDataMasking(RulesWithPolicyName.empty), """{"a":"x"}""").value)
  }

  @Test def ruleCodecFillsDefaults(): Unit = {
    // A missing mask character defaults to '*' and a missing MaskAll replacement defaults to
    // "***". Encoding a rule and decoding it again gives back an equal rule.
    assertEquals(Right(MaskFirst(2, '*')), decode[Rule]("""{"MaskFirst":{"count":2}}"""))
    assertEquals(Right(MaskAll("***")), decode[Rule]("""{"MaskAll":{}}"""))
    assertEquals(Right(MaskLast(3, '#')), decode[Rule]((MaskLast(3, '#'): Rule).asJson.noSpaces))
  }

  @Test def capsKeyAndValueSizeAfterMasking(): Unit = {
    // The limit of 10 is checked against the raw bytes, not the masked text. The key `{"a":"xyz"}`
    // is 11 bytes, so it comes back empty and flagged as truncated. The value is 10 bytes, so it
    // is masked and kept whole even though the masked result is 11 characters.
    val f     = flow(DeserializedJson).withDataMasking(rules("a" -> MaskAll())).withSizeLimit(Some(10))
    val r     = text("""{"a":"xyz"}""", """{"a":"xy"}""")
    val key   = run(f.keyDeserializer.deserialize(r)).get
    val value = run(f.valueDeserializer.deserialize(r)).get
    assertEquals(("", true), (key.value, key.truncated))
    assertEquals(("""{"a":"***"}""", false), (value.value, value.truncated))
  }
}
