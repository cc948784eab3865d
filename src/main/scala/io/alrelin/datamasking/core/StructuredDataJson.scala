/*
 * Masks a circe Json tree by walking it recursively with a dotted path built from object keys,
 * asking the rules about each leaf, and returning the rewritten Json along with every field that
 * was masked. traverseJson dispatches on the Json kind: objects extend the path, arrays keep their
 * parent's path, and leaves consult the rules.
 */
package io.alrelin.datamasking.core

import io.circe.{Json, JsonNumber, JsonObject}
import io.alrelin.serde.domain.MaskedField

object StructuredDataJson extends StructuredData[Json] {
  private val DEFAULT_MASKED_NUMBER_VALUE = 0
  private val DEFAULT_MASKED_BOOLEAN_VALUE = false

  override def mask(value: Json, rules: RulesWithPolicyName): DataWithMasks[Json] = {

    def maskJsonBoolean(rules: RulesWithPolicyName, currentPath: FieldName, z: Boolean): DataWithMasks[Json] =
      // Booleans and numbers are replaced wholesale by a fixed value when a rule matches the path;
      // only the rule's name is recorded.
      rules.maskFor(currentPath).fold(DataWithMasks(Json.fromBoolean(z))) { rule =>
        DataWithMasks(Json.fromBoolean(DEFAULT_MASKED_BOOLEAN_VALUE), Set(MaskedField(currentPath, rule.name)))
      }

    def maskJsonNumber(rules: RulesWithPolicyName, currentPath: FieldName, number: JsonNumber): DataWithMasks[Json] =
      rules.maskFor(currentPath).fold(DataWithMasks(Json.fromJsonNumber(number))) { rule =>
        DataWithMasks(Json.fromInt(DEFAULT_MASKED_NUMBER_VALUE), Set(MaskedField(currentPath, rule.name)))
      }

    def maskJsonString(rules: RulesWithPolicyName, currentPath: FieldName, s: String): DataWithMasks[Json] = {
      // Strings defer to maskString, which yields both the new text and the masked fields.
      val (newValue, maskedFields) = rules.maskString(currentPath, s)
      DataWithMasks(Json.fromString(newValue), maskedFields)
    }

    def maskJsonArray(rules: RulesWithPolicyName, currentPath: FieldName, items: Vector[Json]): DataWithMasks[Json] = {
      // Elements share the array's own path, so a rule for items.x matches x in every element.
      val allItems = items.map(item => traverseJson(rules, currentPath, item))
      val newValue = Json.fromValues(allItems.map(_.data))
      val allMaskedFields = allItems.flatMap(_.maskedFields).toSet

      DataWithMasks(newValue, allMaskedFields)
    }

    def maskJsonObject(rules: RulesWithPolicyName, currentPath: FieldName, value: JsonObject): DataWithMasks[Json] = {
      val allFields = value.toMap.map { case (key, json) =>
        val fieldPath = StructuredData.addToPath(currentPath, key)
        val nested = traverseJson(rules, fieldPath, json)
        (key -> nested.data) -> nested.maskedFields
      }
      val maskedFields = allFields.values.flatten.toSet
      val newValue = Json.fromFields(allFields.map(_._1))
      DataWithMasks(newValue, maskedFields)
    }

    def traverseJson(rules: RulesWithPolicyName, currentPath: FieldName, element: Json): DataWithMasks[Json] = {
      element.fold(
        DataWithMasks(Json.Null, Set.empty),
        maskJsonBoolean(rules, currentPath, _),
        maskJsonNumber(rules, currentPath, _),
        maskJsonString(rules, currentPath, _),
        maskJsonArray(rules, currentPath, _),
        maskJsonObject(rules, currentPath, _)
      )
    }

    traverseJson(rules, "", value)
  }

}
