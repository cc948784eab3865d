/*
 * Describes the result of reading one value: the format it was read as, with any schema id, the
 * output string, the masked fields with their policy, and whether the output was cut short.
 * Formats and schema ids are sealed, so pattern matches over them are checked for exhaustiveness.
 */
package io.alrelin.serde.domain

import java.util.UUID

/** @param value
  *   a masked (if any rule found), truncated (if need be) JSON string
  */
final case class DeserializedData(
    metadata: DeserializedFormat,
    value: String,
    maskedFields: Set[MaskedField] = Set.empty,
    truncated: Boolean = false
)

/**
 * A Set of these keeps each path and policy pair once, so the same field masked twice under one
 * policy is recorded once.
 */
final case class MaskedField(
    fieldPath: String,
    policyName: String
)

sealed trait DeserializedFormat

object DeserializedFormat {
  case object DeserializedLong                                          extends DeserializedFormat
  case object DeserializedInt                                           extends DeserializedFormat
  case object DeserializedFloat                                         extends DeserializedFormat
  case object DeserializedDouble                                        extends DeserializedFormat
  case object DeserializedString                                        extends DeserializedFormat
  case object DeserializedBytes                                         extends DeserializedFormat
  case object DeserializedMessagePack                                   extends DeserializedFormat
  case object DeserializedEmbeddedAvro                                  extends DeserializedFormat
  /**
   * Unlike the SR variants below, plain Avro and Protobuf may carry no schema id.
   */
  final case class DeserializedAvro(id: Option[DeserializedSchemaId])     extends DeserializedFormat
  final case class DeserializedProtobuf(id: Option[DeserializedSchemaId]) extends DeserializedFormat
  case object DeserializedJson                                          extends DeserializedFormat
  final case class DeserializedAvroSR(id: DeserializedSchemaId)           extends DeserializedFormat
  final case class DeserializedProtobufSR(id: DeserializedSchemaId)       extends DeserializedFormat
  final case class DeserializedJsonSR(id: DeserializedSchemaId)           extends DeserializedFormat
}

/**
 * An id is either an integer or a UUID.
 */
sealed trait DeserializedSchemaId

object DeserializedSchemaId {
  final case class Confluent(id: Int) extends DeserializedSchemaId

  final case class Glue(id: UUID) extends DeserializedSchemaId
}
