/*
 * Pairs masked data with the fields that were masked, and declares the type class that masks a
 * value against rules, with circe Json as the implicit instance.
 */
package io.alrelin.datamasking.core

import io.circe.Json
import io.alrelin.consumer.kafka.Domain.MaskedFields

final case class DataWithMasks[T](data: T, maskedFields: MaskedFields) {
  def maskedFieldPaths: Set[FieldName] = maskedFields.map(_.fieldPath).toSet
}
object DataWithMasks {
  def apply[T](data: T): DataWithMasks[T] = DataWithMasks(data, Set.empty)
}

trait StructuredData[T] {
  def mask(value: T, rules: RulesWithPolicyName): DataWithMasks[T]
}

object StructuredData {
  implicit val jsonStructured: StructuredData[Json] = StructuredDataJson
  // Fields containing a dot are wrapped in backticks to keep the path unambiguous
  def addToPath(path: String, field: String): String = {
    val fieldUpdated = if (field.contains(".")) s"`$field`" else field
    // For example, path a and field b.c give a.`b.c`; an empty path returns the field alone.
    if (path.isEmpty) fieldUpdated else s"$path.$fieldUpdated"
  }

}
