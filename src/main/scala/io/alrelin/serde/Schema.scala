/*
 * Wraps Avro, JSON Schema and Protobuf schemas, each pairing a Confluent parsed schema with its
 * library-native form, and resolves them from a Schema Registry. Each companion's make evaluates a
 * by-name Confluent schema inside try and turns any non-fatal exception into a typed parsing
 * error, while parseSchema builds from schema text. resolveSchema fetches subject metadata on a
 * blocking thread, then _parseSchema asks the registry client's providers to parse the text with
 * its references, falling back to the local string parsers when the client returns nothing. Every
 * failure ends up in the ZIO error channel, as a SchemaParsingError subclass or, for the metadata
 * fetch, as the thrown error.
 */
package io.alrelin.serde

import com.google.protobuf.Descriptors.Descriptor
import io.circe.Decoder
import io.circe.Encoder
import io.alrelin.serde.Schema.SchemaParsingError
import io.confluent.kafka.schemaregistry.avro.AvroSchema as ConfluentAvroSchema
import io.confluent.kafka.schemaregistry.client.SchemaMetadata as ConfluentSchemaMetadata
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.json.JsonSchema as ConfluentJsonSchema
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema as ConfluentProtobufSchema
import io.confluent.kafka.schemaregistry.ParsedSchema as ConfluentParsedSchema
import org.apache.avro.Schema as AvroLibrarySchema
import org.everit.json.schema.Schema as JsonLibrarySchema
import zio.IO
import zio.Task
import zio.ZIO

import scala.jdk.OptionConverters.*
import scala.util.control.NonFatal

sealed trait Schema {
  def confluentSchema: ConfluentParsedSchema
}

final case class AvroSchema(schema: AvroLibrarySchema, confluentSchema: ConfluentAvroSchema) extends Schema

object AvroSchema {
  def make(schema: AvroLibrarySchema): Either[SchemaParsingError.AvroSchemaParsingError, AvroSchema] =
    make(ConfluentAvroSchema(schema))

  def make(confluentSchema: => ConfluentAvroSchema): Either[SchemaParsingError.AvroSchemaParsingError, AvroSchema] =
    try {
      val schema = confluentSchema
      Right(AvroSchema(schema.rawSchema(), schema))
    } catch {
      case NonFatal(e) => Left(SchemaParsingError.AvroSchemaParsingError(e))
    }

  def parseSchema(schema: String): Either[SchemaParsingError.AvroSchemaParsingError, AvroSchema] =
    // The Avro parser call sits inside the by-name argument, so malformed text is caught by make
    // and returned as AvroSchemaParsingError.
    make(ConfluentAvroSchema(AvroLibrarySchema.Parser().parse(schema)))

  /**
   * Encoding writes the raw schema text and decoding parses it again, with a parse failure
   * reported to circe as the error's message.
   */
  given Encoder[AvroSchema] = Encoder.encodeString.contramap(_.confluentSchema.rawSchema.toString)
  given Decoder[AvroSchema] = Decoder.decodeString.emap(parseSchema(_).left.map(_.getMessage))
}

final case class JsonSchema(schema: JsonLibrarySchema, confluentSchema: ConfluentJsonSchema) extends Schema

object JsonSchema {
  def make(schema: JsonLibrarySchema): Either[SchemaParsingError.JsonSchemaParsingError, JsonSchema] = make(
    ConfluentJsonSchema(schema)
  )
  def make(
      confluentSchema: => ConfluentJsonSchema
  ): Either[SchemaParsingError.JsonSchemaParsingError, JsonSchema] = try {
    val schema = confluentSchema
    Right(JsonSchema(schema.rawSchema(), schema))
  } catch {
    case NonFatal(e) => Left(SchemaParsingError.JsonSchemaParsingError(e))
  }

  def parseSchema(schemaStr: String): Either[SchemaParsingError.JsonSchemaParsingError, JsonSchema] = make(
    ConfluentJsonSchema(schemaStr)
  )

}

final case class ProtobufSchema(descriptor: Descriptor, confluentSchema: ConfluentProtobufSchema)
    extends Schema {
  /**
   * Equality looks only at confluentSchema; the descriptor is derived from it in make and is
   * ignored here.
   */
  override def equals(other: Any): Boolean = other match {
    case that: ProtobufSchema => confluentSchema == that.confluentSchema
    case _                    => false
  }

  /**
   * The fold over one element gives 31 * (0 + h), so a Confluent schema hash of 5 yields 155; it
   * agrees with equals because both use only confluentSchema.
   */
  override def hashCode(): Int = Seq(confluentSchema).map(_.hashCode()).foldLeft(0)((a, b) => 31 * (a + b))
}

object ProtobufSchema {

  def make(descriptor: Descriptor): Either[SchemaParsingError.ProtobufSchemaParsingError, ProtobufSchema] = make(
    ConfluentProtobufSchema(descriptor)
  )

  def make(
      confluentSchema: => ConfluentProtobufSchema
  ): Either[SchemaParsingError.ProtobufSchemaParsingError, ProtobufSchema] = try {
    val schema = confluentSchema
    Right(ProtobufSchema(schema.toDescriptor, schema))
  } catch {
    case NonFatal(e) => Left(SchemaParsingError.ProtobufSchemaParsingError(e))
  }

  def parseSchema(schemaStr: String): Either[SchemaParsingError.ProtobufSchemaParsingError, ProtobufSchema] = make(
    ConfluentProtobufSchema(schemaStr)
  )

  given Encoder[ProtobufSchema] = Encoder.encodeString.contramap(_.confluentSchema.rawSchema.toString)
  given Decoder[ProtobufSchema] = Decoder.decodeString.emap(parseSchema(_).left.map(_.getMessage))
}

final case class SchemaMetadata(id: Int, subject: String, version: Int)
final case class SchemaWithMetadata(schema: Schema, metadata: SchemaMetadata )

object Schema {
  /**
   * cause defaults to null, which RuntimeException accepts as "no cause".
   */
  sealed abstract class SchemaParsingError(message: String, cause: Throwable = null)
      extends RuntimeException(message, cause)

  object SchemaParsingError {
    final case class SchemaResolutionFailed(message: String, cause: Throwable = null)
        extends SchemaParsingError(message, cause)

    /**
     * The message is copied from the cause, so it is null whenever the wrapped exception carries
     * no message.
     */
    sealed abstract class SchemaParsingErrorCause(cause: Throwable) extends SchemaParsingError(cause.getMessage(), cause)

    final case class AvroSchemaParsingError(cause: Throwable) extends SchemaParsingErrorCause(cause)
    final case class ProtobufSchemaParsingError(cause: Throwable) extends SchemaParsingErrorCause(cause)

    final case class JsonSchemaParsingError(cause: Throwable) extends SchemaParsingErrorCause(cause)
  }

  /**
   * With version None the latest registered metadata is fetched; Some(3) fetches version 3 of the
   * subject. Errors from this call stay untyped Throwables in the Task.
   */
  def resolveSchema(client: SchemaRegistryClient, subject: String, version: Option[Int]): Task[SchemaWithMetadata] =(for {
      metadata <- ZIO.attemptBlocking(version.fold(ifEmpty = client.getLatestSchemaMetadata(subject))(client.getSchemaMetadata(subject, _)))
      schema <- Schema.parseSchemaMetadata(client, metadata, subject)
      // The version comes from the registry's answer rather than the argument, so a "latest"
      // lookup still records the concrete version number.
      schemaMetadata = SchemaMetadata(metadata.getId, subject,metadata.getVersion)
    } yield SchemaWithMetadata(schema, schemaMetadata))

  def parseSchemaMetadata(client: SchemaRegistryClient, schema: ConfluentSchemaMetadata, subject: String): IO[SchemaParsingError, Schema] = _parseSchema(client, schema.getSchemaType, schema.getSchema, schema.getReferences, subject)
  /**
   * Unlike parseSchemaMetadata, the subject is read from the entity itself rather than supplied by
   * the caller.
   */
  def parseSchema(client: SchemaRegistryClient, schema: io.confluent.kafka.schemaregistry.client.rest.entities.Schema): IO[SchemaParsingError, Schema] = _parseSchema(client, schema.getSchemaType, schema.getSchema, schema.getReferences, schema.getSubject)


  private def _parseSchema(client: SchemaRegistryClient, schemaType: String, schema: String, references: java.util.List[io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference], subject: String): IO[SchemaParsingError, Schema] =
    // Any exception from the client's providers is wrapped as SchemaResolutionFailed before the
    // type dispatch below runs.
    ZIO
      .attemptBlocking(client.parseSchema(schemaType, schema, references).toScala)
      .mapError(e =>
        SchemaParsingError.SchemaResolutionFailed("Parsing of the schema by the SchemaRegistryClient's providers failed", e)
      )
      .flatMap { parsedSchemaOpt =>
        (schemaType, parsedSchemaOpt) match {
          // We've first tried to parse the schema with confluent's parsers exposed by client#parseSchema
          case ("AVRO", Some(schema: ConfluentAvroSchema))         => ZIO.fromEither(AvroSchema.make(schema))
          // When the client's providers return no schema, the text is parsed locally; the
          // references list is not passed on in this fallback.
          case ("AVRO", None) => ZIO.fromEither(AvroSchema.parseSchema(schema))
          case ("PROTOBUF", Some(schema: ConfluentProtobufSchema)) => ZIO.fromEither(ProtobufSchema.make(schema))
          case ("PROTOBUF", None) => ZIO.fromEither(ProtobufSchema.parseSchema(schema))
          case ("JSON", Some(schema: ConfluentJsonSchema))         => ZIO.fromEither(JsonSchema.make(schema))
          case ("JSON", None) => ZIO.fromEither(JsonSchema.parseSchema(schema))
          // Reached when the type label is known but the client returned a different schema class,
          // e.g. ("AVRO", Some(protobuf schema)), or when an unlisted type still parsed to Some.
          case (expected, Some(unexpected))                        =>
            ZIO.fail(
              SchemaParsingError.SchemaResolutionFailed(s"Schema $subject must be $expected. Provided: $unexpected")
            )
          // Reached only for a type other than AVRO, PROTOBUF or JSON for which the client
          // returned no schema, since the three known types with None are matched above.
          case (schemaType, None)                                  =>
            ZIO.fail(
              SchemaParsingError.SchemaResolutionFailed(
                s"Failed to resolve schema of type $schemaType. This schema type may not be supported, please contact the support."
              )
            )
        }
      }

}
