/*
 * Reads the schema id from a payload framed as a zero magic byte followed by a four-byte id. When
 * the encoding flag is off, the flagged overload returns None without reading the bytes.
 */
package io.alrelin.serde.deserializers

import io.alrelin.serde.domain.DeserializedSchemaId

import java.nio.ByteBuffer
import scala.util.{Failure, Success, Try}

object ConfluentSchemaRegistryId {

  sealed abstract class SchemaRegistryIdParsingException(message: String) extends IllegalArgumentException(message)

  case object EmptyPayload extends SchemaRegistryIdParsingException("Empty payload")

  final case class UnknownMagicByte(magicByte: Byte) extends SchemaRegistryIdParsingException(s"Unknown magic byte ${magicByte}")

  private val magicByte: Byte = 0

  def parse(data: Array[Byte]): Try[Int] = {
    if (data == null || data.isEmpty) Failure(EmptyPayload)
    else if (data.head != magicByte) Failure(UnknownMagicByte(data.head))
    else Try(ByteBuffer.wrap(data).getInt(1))
  }

  def parse(bytes: Array[Byte], confluentEncoding: Boolean): Try[Option[DeserializedSchemaId]] = {
    if (confluentEncoding) {
      ConfluentSchemaRegistryId.parse(bytes).map(i => Some(DeserializedSchemaId.Confluent(i)))
    } else Success(None)
  }
}
