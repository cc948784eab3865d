// Stands in for Confluent's Schema Registry client: a Protobuf schema, backed by protobuf-java and the Glue serde's .proto conversion.
package io.confluent.kafka.schemaregistry.protobuf

import com.amazonaws.services.schemaregistry.utils.apicurio.FileDescriptorUtils
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.DynamicMessage
import com.squareup.wire.schema.Location
import com.squareup.wire.schema.internal.parser.ProtoParser
import io.confluent.kafka.schemaregistry.ParsedSchema

/**
 * The schema is the .proto file of the descriptor; built from text, the descriptor is the file's
 * first message type.
 */
class ProtobufSchema(descriptor: Descriptor) extends ParsedSchema {
  def this(text: String) = this(ProtobufSchema.firstMessageType(text))

  private val protoText: String = FileDescriptorUtils.fileDescriptorToProtoFile(descriptor.getFile.toProto).toSchema()

  def toDescriptor: Descriptor = descriptor

  /** The .proto text of the schema's file. */
  def rawSchema: String = protoText

  def newMessageBuilder(): DynamicMessage.Builder = DynamicMessage.newBuilder(descriptor)

  def schemaType: String = "PROTOBUF"

  def canonicalString: String = protoText
}

object ProtobufSchema {
  private val FileName = "schema.proto"

  private def firstMessageType(text: String): Descriptor =
    FileDescriptorUtils
      .protoFileToFileDescriptor(ProtoParser.Companion.parse(Location.get(FileName), text), FileName)
      .getMessageTypes
      .get(0)
}
