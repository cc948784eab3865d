/*
 * Turns raw Kafka record bytes into DeserializedData, pairing a format tag with a text rendering
 * of the value. Plain deserializers handle numbers, strings, JSON, Base64 or Kafka bytes,
 * MessagePack and Avro container files. Avro and Protobuf build schema-bound decoders from a
 * caller-supplied schema. ConfluentSchemaRegistry wraps the Confluent registry-aware deserializers
 * and reads the schema id before decoding. Avro results from both paths are rendered through the
 * shared recordAsJson helper, whose GenericData instance carries the UUID conversion registered at
 * object initialisation.
 */
package io.alrelin.serde.deserializers

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.util.JsonFormat
import com.google.protobuf.DynamicMessage
import io.circe.parser
import io.confluent.kafka.schemaregistry.avro.AvroSchemaUtils
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.json.jackson.Jackson
import io.confluent.kafka.schemaregistry.protobuf.MessageIndexes
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer
import io.confluent.kafka.serializers.protobuf.KafkaProtobufDeserializer
import io.confluent.kafka.serializers.KafkaAvroDeserializer
import io.alrelin.serde.AvroHelper
import io.alrelin.serde.AvroSchema
import io.alrelin.serde.domain.DeserializedData
import io.alrelin.serde.domain.DeserializedFormat.DeserializedAvro
import io.alrelin.serde.domain.DeserializedFormat.DeserializedAvroSR
import io.alrelin.serde.domain.DeserializedFormat.DeserializedBytes
import io.alrelin.serde.domain.DeserializedFormat.DeserializedDouble
import io.alrelin.serde.domain.DeserializedFormat.DeserializedEmbeddedAvro
import io.alrelin.serde.domain.DeserializedFormat.DeserializedFloat
import io.alrelin.serde.domain.DeserializedFormat.DeserializedInt
import io.alrelin.serde.domain.DeserializedFormat.DeserializedJson
import io.alrelin.serde.domain.DeserializedFormat.DeserializedJsonSR
import io.alrelin.serde.domain.DeserializedFormat.DeserializedLong
import io.alrelin.serde.domain.DeserializedFormat.DeserializedMessagePack
import io.alrelin.serde.domain.DeserializedFormat.DeserializedProtobuf
import io.alrelin.serde.domain.DeserializedFormat.DeserializedProtobufSR
import io.alrelin.serde.domain.DeserializedFormat.DeserializedString
import io.alrelin.serde.domain.DeserializedSchemaId
import io.alrelin.serde.ProtobufSchema
import org.apache.avro.file.DataFileStream
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory
import org.msgpack.core.MessagePack
import zio._
import zio.kafka.serde._

import java.io.ByteArrayInputStream
import java.util.Base64
import scala.jdk.CollectionConverters._
import scala.util._
import scala.util.chaining._

object Deserializers {

  /**
   * Each primitive deserializer decodes with zio-kafka's built-in deserializer and keeps the value
   * as its toString. asOption turns null record data into None without calling the decoder.
   */
  val longDeserializer: Deserializer[Any, Option[DeserializedData]] =
    Deserializer.long.map(v => DeserializedData(DeserializedLong, v.toString)).asOption

  val intDeserializer: Deserializer[Any, Option[DeserializedData]] =
    Deserializer.int.map(v => DeserializedData(DeserializedInt, v.toString)).asOption

  val floatDeserializer: Deserializer[Any, Option[DeserializedData]] =
    Deserializer.float.map(v => DeserializedData(DeserializedFloat, v.toString)).asOption

  val doubleDeserializer: Deserializer[Any, Option[DeserializedData]] =
    Deserializer.double.map(v => DeserializedData(DeserializedDouble, v.toString)).asOption

  val stringDeserializer: Deserializer[Any, Option[DeserializedData]] =
    Deserializer.string.map(v => DeserializedData(DeserializedString, v)).asOption

  /**
   * Parse failures from circe fail the effect rather than yielding a value. noSpaces compacts the
   * output, so `{ "a" : 1 }` becomes `{"a":1}`.
   */
  val jsonDeserializer: Deserializer[Any, Option[DeserializedData]] =
    Deserializer.string.mapM(s => ZIO.fromEither(parser.parse(s))).map { v =>
      DeserializedData(DeserializedJson, v.noSpaces)
    }.asOption

  /**
   * The whole byte array is encoded, so 3 input bytes give a 4-character Base64 string.
   */
  val bytesBase64Deserializer: Deserializer[Any, Option[DeserializedData]] =
    Deserializer.byteArray.map { bytes =>
      DeserializedData(
        DeserializedBytes,
        Base64.getEncoder.encodeToString(bytes)
      )
    }.asOption

  val bytesDeserializer: Deserializer[Any, Option[DeserializedData]] =
    Deserializer.bytes.map { bytes =>
      DeserializedData(
        DeserializedBytes,
        bytes.toString() // Kafka's Bytes.toString() representation
      )
    }.asOption

  /**
   * acquireReleaseWithAuto closes the unpacker once the body finishes, whether it succeeds or
   * fails. unpackValue reads only the first MessagePack value and renders it as JSON text.
   */
  val messagePackDeserializer: Deserializer[Any, Option[DeserializedData]] =
    Deserializer.byteArray.mapM { data =>
      ZIO.attempt(MessagePack.newDefaultUnpacker(data)).acquireReleaseWithAuto { unpacker =>
        ZIO.attempt {
          val string = unpacker.unpackValue().toJson
          DeserializedData(DeserializedMessagePack, string)
        }
      }
    }.asOption

  /**
   * Reads an Avro object container file, which carries its own writer schema, so no schema is
   * supplied. Every record in the file is joined into one bracketed list, and a file with no
   * records gives "[]".
   */
  val avroEmbeddedDeserializer: Deserializer[Any, Option[DeserializedData]] =
    Deserializer { (topic: String, headers: org.apache.kafka.common.header.Headers, bytes: Array[Byte]) =>
      if (bytes == null) ZIO.succeed(null)
      else {
        ZIO.attempt {
          val reader = new GenericDatumReader[GenericRecord]()

          val dataAsInputStream      = new ByteArrayInputStream(bytes)
          val dataFileStream         = new DataFileStream[GenericRecord](dataAsInputStream, reader)
          DeserializedData(DeserializedEmbeddedAvro, dataFileStream.iterator.asScala.mkString("[", ", ", "]"))
        }
      }
    }.asOption

  object Avro {
    // don't care about other fields of magic bytes, we only read the data here
    private val SchemaIdLengthInBytes  = 4
    /**
     * With both sizes, the Confluent header is 1 + 4 = 5 bytes.
     */
    private val MagicByteLengthInBytes = 1

    /**
     * does not parse into a specific record (returns GenericData)
     */
    def make(
      schema: AvroSchema,
      confluentEncoding: Boolean = false
    ): Deserializer[Any, Option[DeserializedData]] = Deserializer { (topic: String, headers: org.apache.kafka.common.header.Headers, bytes: Array[Byte]) =>
      // The same schema is used as both writer and reader schema, so no schema resolution takes
      // place. The reader is built once per call.
      val datumReader =
        new GenericDatumReader[GenericRecord](
          schema.schema,
          schema.schema,
          AvroSchemaUtils.getGenericData
        )
      // Null reuse values make Avro allocate a fresh record and decoder for each read.
      val reuse                         = null
      val reuseBinaryDecoder            = null
      for {
        // The parsed id is computed before decoding and is carried into the DeserializedAvro tag.
        schemaId <- ZIO.fromTry(ConfluentSchemaRegistryId.parse(bytes, confluentEncoding))
        record   <- ZIO.attempt {
                      // For a 105-byte Confluent-framed record, decoding starts at offset 5 with
                      // length 100. Without Confluent framing, the whole array is decoded instead.
                      val offset    = MagicByteLengthInBytes + SchemaIdLengthInBytes
                      val length    = bytes.length - offset
                      val decoder   =
                        if (confluentEncoding)
                          DecoderFactory.get()
                            .binaryDecoder(bytes, offset, length, reuseBinaryDecoder)
                        else
                          DecoderFactory.get().binaryDecoder(bytes, reuseBinaryDecoder)
                      datumReader.read(reuse, decoder)
                    }
      } yield {
        DeserializedData(DeserializedAvro(schemaId), recordAsJson(record))
      }
    }.asOption
  }

  // TODO setup caching per schema id?
  object Protobuf {

    /**
     * Raised when no message type of the schema decodes the payload without leftover unknown
     * fields.
     */
    final case class DynamicMessageParsingError(msg: String) extends RuntimeException(msg) {}

    private val SchemaIdLengthInBytes  = 4
    private val MagicByteLengthInBytes = 1

    /**
     * Keeps field names as written in the .proto file and prints compact JSON with no
     * insignificant whitespace.
     */
    private val defaultJsonPrinter: JsonFormat.Printer =
      JsonFormat
        .printer()
        .preservingProtoFieldNames()
        .omittingInsignificantWhitespace()

    def make(
      schema: ProtobufSchema,
      printer: JsonFormat.Printer = defaultJsonPrinter,
      confluentEncoding: Boolean = false
    ): Deserializer[Any, Option[DeserializedData]] = Deserializer { (topic: String, headers: org.apache.kafka.common.header.Headers, bytes: Array[Byte]) =>
      // The Confluent layout is a 1-byte magic byte, a 4-byte schema id, then the message indexes,
      // then the payload.
      if (bytes == null) ZIO.succeed(null)
      else {
        if (confluentEncoding) {
          val schemaIdOffset       = MagicByteLengthInBytes + SchemaIdLengthInBytes
          // The schema id is still parsed from the full array, while the index and payload reads
          // use the array without its 5-byte header.
          val bytesWithoutSchemaId = bytes.drop(schemaIdOffset)
          for {
            schemaId      <- ZIO.fromTry(ConfluentSchemaRegistryId.parse(bytes, confluentEncoding))
            // The byte length of the re-encoded indexes gives how far the payload starts past the
            // header. For example, if the indexes take 2 bytes, the payload begins at byte 7 of
            // the record.
            indexesOffset <- ZIO.attempt(MessageIndexes.readFrom(bytesWithoutSchemaId).toByteArray.length)
            message       <- parseIntoDynamicMessage(schema, bytesWithoutSchemaId.drop(indexesOffset))
            data           = printer.print(message)
          } yield DeserializedData(DeserializedProtobuf(schemaId), data)
        } else {
          for {
            schemaId <- ZIO.fromTry(ConfluentSchemaRegistryId.parse(bytes, confluentEncoding))
            // Without Confluent framing, the entire array is treated as the Protobuf payload.
            message  <- parseIntoDynamicMessage(schema, bytes)
            data      = printer.print(message)
          } yield DeserializedData(DeserializedProtobuf(schemaId), data)
        }
      }
    }.asOption

    // tries each message type of the schema's file and keeps the first one that parses cleanly
    private def parseIntoDynamicMessage(schema: ProtobufSchema, payload: Array[Byte]): Task[DynamicMessage] = {
      // Candidate types come from the whole file of the schema's descriptor, in declaration order.
      val fileDescriptor          = schema.confluentSchema.toDescriptor.getFile
      val messageTypesDescriptors = fileDescriptor.getMessageTypes.asScala
      val fail                    =
        ZIO.fail(DynamicMessageParsingError("ERROR: The data does not match the schema"))

      def parseMessage(descriptor: Descriptor): Task[DynamicMessage] =
        // Protobuf parsing rarely rejects bytes outright. Fields a descriptor doesn't know are
        // kept as unknown fields, which is why the check below is needed to pick the right type.
        ZIO.attempt(DynamicMessage.parseFrom(descriptor, payload)).flatMap { dynMsg =>
          // a message with unknown fields is treated as not matching the descriptor
          if (dynMsg.getUnknownFields.asMap().isEmpty()) ZIO.succeed(dynMsg) else fail
        }

      // Tries the first message type, then each remaining one in order, and returns the first
      // success. If all of them fail, the last failure is returned.
      ZIO.firstSuccessOf(
        parseMessage(messageTypesDescriptors.head),
        messageTypesDescriptors.tail.map(parseMessage(_))
      )
    }

  }

  object ConfluentSchemaRegistry {

    /**
     * The client is passed to each deserializer directly. Logical-type converters are switched on
     * so Avro logical types are decoded through their conversions.
     */
    private val defaultProps: Map[String, String] =
      Map(
        "schema.registry.url"          -> "unused",
        "avro.use.logical.type.converters" -> "true"
      )

    private val defaultJsonPrinter: JsonFormat.Printer =
      JsonFormat
        .printer()
        .preservingProtoFieldNames()
        .omittingInsignificantWhitespace()

    private val defaultObjectMapper: ObjectMapper = Jackson.newObjectMapper()
    /**
     * Makes the JSON Schema deserializer fail when a payload does not validate against its schema.
     */
    private val defaultJsonSerializerProps: Map[String, String] = Map(
      "json.fail.invalid.schema" -> "true"
    )

    /**
     * Builds the registry-aware Avro deserializer, then wraps it. The schema id is parsed first,
     * so a parse failure fails the effect without contacting the registry.
     */
    def makeAvro(
      client: SchemaRegistryClient,
      isKey: Boolean,
      props: Map[String, AnyRef] = Map.empty
    ): Try[Deserializer[Any, Option[DeserializedData]]] = {
      makeRawAvro(client, isKey, props)
        .map { deserializer =>
          Deserializer { (topic: String, headers: org.apache.kafka.common.header.Headers, data: Array[Byte]) =>
            ConfluentSchemaRegistryId.parse(data) match {
              case scala.util.Failure(exception) => ZIO.fail(exception)
              case Success(schemaId)             =>
                // attemptBlocking runs the decode on the blocking pool, because the Confluent
                // deserializer may call the registry client.
                ZIO.attemptBlocking {
                  val message = deserializer.deserialize(topic, headers, data)
                  DeserializedData(
                    DeserializedAvroSR(
                      DeserializedSchemaId.Confluent(schemaId)
                    ),
                    recordAsJson(message)
                  )
                }
            }
          }.asOption
        }
    }

    def makeRawAvro(
      client: SchemaRegistryClient,
      isKey: Boolean,
      props: Map[String, AnyRef] = Map.empty
    ): Try[KafkaAvroDeserializer] =
      Try {
        // inside the anonymous class `isKey` refers to the deserializer's field
        val _isKey = isKey
        // Caller props are merged last, so they override the defaults.
        new KafkaAvroDeserializer(client, (defaultProps ++ props).asJava) {
          this.isKey = _isKey
        }
      }

    def makeProtobuf(
      client: SchemaRegistryClient,
      isKey: Boolean,
      props: Map[String, AnyRef] = Map.empty,
      printer: JsonFormat.Printer = defaultJsonPrinter
    ): Try[Deserializer[Any, Option[DeserializedData]]] =
      Try {
        // The copy has the same purpose as in makeRawAvro: inside the anonymous subclass, isKey
        // names the deserializer's own field.
        val _isKey       = isKey
        val deserializer = new KafkaProtobufDeserializer[DynamicMessage](client, (defaultProps ++ props).asJava) {
          this.isKey = _isKey
        }

        // The same flow as makeAvro. The DynamicMessage returned by the Confluent deserializer is
        // printed with the given printer.
        Deserializer { (topic: String, headers, data: Array[Byte]) =>
          ConfluentSchemaRegistryId.parse(data) match {
            case scala.util.Failure(exception) => ZIO.fail(exception)
            case Success(schemaId)             =>
              ZIO.attemptBlocking {
                val message = deserializer.deserialize(topic, headers, data)
                DeserializedData(
                  DeserializedProtobufSR(DeserializedSchemaId.Confluent(schemaId)),
                  printer.print(message)
                )
              }
          }
        }.asOption

      }

    /**
     * Merge order is defaults, then JSON defaults, then caller props, so later maps win on
     * duplicate keys.
     */
    def makeRawJson(
      client: SchemaRegistryClient,
      isKey: Boolean,
      props: Map[String, AnyRef] = Map.empty,
      mapper: ObjectMapper = defaultObjectMapper
    ): Try[KafkaJsonSchemaDeserializer[JsonNode]] = {
      Try {
        val _isKey = isKey
        new KafkaJsonSchemaDeserializer[JsonNode](
          client,
          (defaultProps ++ defaultJsonSerializerProps ++ props).asJava
        ) {
          this.isKey = _isKey
        }
      }
    }

    /**
     * Builds the raw JSON Schema deserializer and wraps it. The decoded JsonNode is written back
     * to a string with the given mapper.
     */
    def makeJson(
      client: SchemaRegistryClient,
      isKey: Boolean,
      props: Map[String, AnyRef] = Map.empty,
      mapper: ObjectMapper = defaultObjectMapper
    ): Try[Deserializer[Any, Option[DeserializedData]]] = {
      makeRawJson(client, isKey, props, mapper)
        .map { deserializer =>
          Deserializer { (topic: String, headers, data: Array[Byte]) =>
            ConfluentSchemaRegistryId.parse(data) match {
              case scala.util.Failure(exception) => ZIO.fail(exception)
              case Success(schemaId)             =>
                ZIO.attemptBlocking {
                  val message: JsonNode = deserializer.deserialize(topic, headers, data)
                  DeserializedData(
                    DeserializedJsonSR(DeserializedSchemaId.Confluent(schemaId)),
                    mapper.writeValueAsString(message)
                  )
                }
            }
          }.asOption
        }
    }

  }

  // registers the UUID conversion on the shared GenericData used by the Avro readers
  AvroSchemaUtils.getGenericData.tap(_.addLogicalTypeConversion(AvroHelper.uuidToStringConversion))

  /**
   * A separate GenericData instance is kept only for rendering. It gets the same UUID conversion,
   * so UUID logical values are rendered with it.
   */
  private val conversions: AlrelinGenericData = new AlrelinGenericData().tap { conversions =>
    conversions.addLogicalTypeConversion(AvroHelper.uuidToStringConversion)
  }

  /**
   * Used by both Avro.make and makeAvro to turn a decoded value into its text form through the
   * conversions instance.
   */
  private def recordAsJson(record: AnyRef): String = {
    conversions.toString(record)
  }
}
