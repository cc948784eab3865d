/*
 * Masks string field values by rules keyed on field name, each rule tagged with a policy name, and
 * reports which fields were masked under which policy. Rule is a sealed set of three strategies
 * decoded from JSON with circe, and RuleProcessor applies one rule to one value.
 */
package io.alrelin.datamasking.core

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.alrelin.consumer.kafka.Domain.MaskedFields
import io.alrelin.serde.domain.MaskedField

/**
 * Rules define how a specific field should be masked.
 */
final case class RuleWithPolicyName(rule: Rule, name: String)

final case class RulesWithPolicyName(map: Map[FieldName, RuleWithPolicyName] = Map.empty) {
  def isEmpty: Boolean = map.isEmpty

  def maskFor(field: FieldName): Option[RuleWithPolicyName] = map.get(field)

  /**
   * With no rule, returns the value unchanged and an empty set; otherwise returns the masked value
   * and one MaskedField naming the field and its policy.
   */
  def maskString(field: FieldName, value: String): (String, MaskedFields) =
    maskFor(field).fold(value -> Set.empty[MaskedField])(rule =>
      RuleProcessor.mask(value, rule.rule) -> Set(MaskedField(field, rule.name))
    )
}

object RulesWithPolicyName {
  val empty: RulesWithPolicyName = RulesWithPolicyName(Map.empty)
}

sealed trait Rule {
  def withDefaultName: RuleWithPolicyName = RuleWithPolicyName(this, "default-policy-name")
}

object Rule {
  final case class MaskFirst(count: Int, maskingChar: Char = '*') extends Rule
  final case class MaskLast(count: Int, maskingChar: Char = '*')  extends Rule
  final case class MaskAll(maskingString: String = "***")         extends Rule

  /**
   * Lets decoded JSON omit maskingChar or maskingString, which then take the case-class defaults.
   */
  private given Configuration = Configuration.default.withDefaults

  implicit val ruleCodec: Codec[Rule] = ConfiguredCodec.derived[Rule]
}

object RuleProcessor {
  def mask(value: String, rule: Rule): String =
    rule match {
      case Rule.MaskFirst(count, char) =>
        // Pads by count rather than by length: MaskFirst(3) on "ab" gives "***", while on "abcdef"
        // it gives "***def".
        char.toString * count + value.drop(count)
      case Rule.MaskLast(count, char) =>
        // MaskLast(2) on "abcdef" gives "abcd**".
        value.dropRight(count) + char.toString * count
      case Rule.MaskAll(maskingString) =>
        maskingString
    }
}
