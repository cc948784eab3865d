/*
 * Turns optional text values into Kafka record bytes for zio-kafka producers, with None always
 * written as a null payload. Plain serializers parse the text as a number, take it as a string,
 * decode Base64 or re-encode it through a MessagePack mapper. The registry-backed builders for
 * Avro, Protobuf and JSON Schema either take a schema directly or first resolve one by subject and
 * version with a type check. Each of these wraps a Confluent serializer configured by
 * configureSchemaRegistrySerializer. Confluent SerializationExceptions are rethrown with the
 * subject name the strategy expects for the topic.
 */
package io.alrelin.serde.serializers

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.google.protobuf.DynamicMessage
import com.google.protobuf.util.JsonFormat
import io.alrelin.kafka.schemaregistry.SchemaRegistryConfig
import io.alrelin.serde.{AvroSchema, JsonSchema, ProtobufSchema, Schema}
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.{CachedSchemaRegistryClient, SchemaRegistryClient}
import io.confluent.kafka.schemaregistry.json.JsonSchemaUtils
import io.confluent.kafka.schemaregistry.json.jackson.Jackson
import io.confluent.kafka.serializers.{AbstractKafkaSchemaSerDe, KafkaAvroSerializer}
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer
import io.confluent.kafka.serializers.protobuf.KafkaProtobufSerializer
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy
import org.apache.avro.generic.{GenericDatumWriter, GenericRecord}
import org.apache.avro.io.EncoderFactory
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.{Serde, Serdes, Serializer as KafkaSerializer}
import org.msgpack.jackson.dataformat.MessagePackFactory
import zio.{Task, ZIO}
import zio.kafka.serde.Serializer

import java.io.ByteArrayOutputStream
import java.util.Base64
import scala.util.chaining._
import scala.jdk.CollectionConverters._

object Serializers {

  /**
   * Each of these parses the text with the given converter and then runs the Kafka serde, so "42"
   * becomes the 8 big-endian bytes of a Long. Bad text such as "4x2" fails the effect with a
   * NumberFormatException.
   */
  val longSerializer: Serializer[Any, Option[String]]       = numberSerializer[java.lang.Long](Serdes.Long(), _.toLong)
  val intSerializer: Serializer[Any, Option[String]]        = numberSerializer[Integer](Serdes.Integer(), _.toInt)
  val floatSerializer: Serializer[Any, Option[String]]      = numberSerializer[java.lang.Float](Serdes.Float(), _.toFloat)
  val doubleSerializer: Serializer[Any, Option[String]]     = numberSerializer[java.lang.Double](Serdes.Double(), _.toDouble)
  val stringSerializer: Serializer[Any, Option[String]]     = Serializer.string.asOption
  val bytesBase64Serializer: Serializer[Any, Option[String]] =
    // The Base64 text is decoded to raw bytes, and those bytes go out unchanged.
    Serializer.byteArray.asOption.contramap[Option[String]](_.map(Base64.getDecoder.decode))
  val messagePackSerializer: Serializer[Any, Option[String]] = {
    // A single mapper is built here and shared by every call of this serializer.
    val msgPackMapper = new ObjectMapper(new MessagePackFactory())
    // Both the tree read and the byte write run inside ZIO.attempt, so a failure in either becomes
    // an effect error instead of escaping the serializer.
    Serializer.byteArray.asOption
      .contramapM[Any, Option[String]](dataOpt => ZIO.attempt(dataOpt.map(data => msgPackMapper.writeValueAsBytes(msgPackMapper.readTree(data)))))
  }

  /**
   * In the merged map, later maps win on duplicate keys. The fixed entries therefore override both
   * the registry properties and serializerProps, and serializerProps override the registry
   * properties.
   */
  private[serializers] def configureSchemaRegistrySerializer(
      config: SchemaRegistryConfig,
      strategy: SubjectNameStrategy,
      isKey: Boolean,
      serializerProps: Map[String, String] = Map.empty
  )(serializer: KafkaSerializer[_] & AbstractKafkaSchemaSerDe): Unit = {
    // Turning off auto-registration means the schema must already be registered. Both strategy
    // keys get the same class name, and the isKey flag decides which one applies. Only the
    // strategy's class name is passed, not the instance.
    serializer.configure(
      (config.allProperties ++ serializerProps ++ Map(
        "schema.registry.url"         -> config.url,
        "auto.register.schemas"       -> false,
        "key.subject.name.strategy"   -> strategy.getClass.getName,
        "value.subject.name.strategy" -> strategy.getClass.getName
      )).asJava,
      isKey
    )
  }

  /**
   * None gives null through orNull. Any failure in conversion or serialization is captured by
   * ZIO.attempt.
   */
  private def numberSerializer[N <: Number](javaSerde: Serde[N], converter: String => N): Serializer[Any, Option[String]] =
    Serializer[Any, Option[String]] { (topic, headers, dataOpt) =>
      ZIO.attempt(
        dataOpt
          .map(data => javaSerde.serializer().serialize(topic, headers, converter(data)))
          .orNull
      )
    }

  object AvroSchemaRegistry {
    def fromSubjectAndVersion(
        config: SchemaRegistryConfig,
        isKey: Boolean,
        strategy: SubjectNameStrategy,
        schema: AvroSchema,
        cacheCapacity: Int = 1
    ): Serializer[Any, Option[String]] = {
      // The registry client caches up to cacheCapacity schemas, with a default of 1.
      lazy val client = new CachedSchemaRegistryClient(config.url, cacheCapacity, config.allProperties.asJava);
      AvroSchemaRegistry.fromSchema(SerializerRegistryParams(client, config, isKey, strategy), schema)
    }

    /**
     * Every topic gets the ID of the resolved schema version, so no per-topic lookup happens. A
     * schema of any type other than Avro fails with SchemaResolutionFailed before any serializer
     * is built.
     */
    def fromSubjectAndVersion(
        params: SerializerRegistryParams,
        subject: String,
        version: Option[Int]
    ): Task[Serializer[Any, Option[String]]] = {
      Schema
        .resolveSchema(params.client, subject, version)
        .flatMap { schemaWithMetadata =>
          (schemaWithMetadata.schema match {
            case avroSchema: AvroSchema => ZIO.succeed(avroSchema)
            case invalid                => ZIO.fail(Schema.SchemaParsingError.SchemaResolutionFailed(s"Schema must be Avro. Provided: $invalid"))
          })
            .map(avroSchema => buildSerializer(params, avroSchema, getSubjectIdFromTopic = _ => ZIO.some(schemaWithMetadata.metadata.id)))
        }
    }

    /**
     * The schema ID is looked up per topic on each call. The strategy names the subject, and getId
     * runs as a blocking effect against the registry client.
     */
    def fromSchema(params: SerializerRegistryParams, schema: AvroSchema): Serializer[Any, Option[String]] = {
      val fetchSubjectId = (topic: String) => {
        val subject = params.strategy.subjectName(topic, params.isKey, schema.confluentSchema)
        ZIO.attemptBlocking(Some(params.client.getId(subject, schema.confluentSchema)))
      }
      buildSerializer(params, schema, fetchSubjectId)
    }

    /**
     * getSubjectIdFromTopic is by-name, so the function is re-evaluated each time it is
     * referenced. It is used only at the point where a record is converted.
     */
    private def buildSerializer(
        params: SerializerRegistryParams,
        schema: AvroSchema,
        getSubjectIdFromTopic: => String => Task[Option[Int]]
    ): Serializer[Any, Option[String]] = {
      // Because this is lazy, the Confluent serializer is built and configured on the first Some
      // value rather than when the serializer is created.
      lazy val customKafkaAvroSerializer =
        new CustomKafkaAvroSerializer(params.client, params.isKey, schema.confluentSchema)
          .tap(configureSchemaRegistrySerializer(params.config, params.strategy, params.isKey))
      Serializer[Any, Option[String]] { (topic, headers, data) =>
        data match {
          case Some(json) =>
            // When convert returns Left, those bytes go out as they are. When it returns Right,
            // the GenericRecord goes through the registry serializer, which can throw the
            // subject-aware exception.
            JsonToAvro.convert(json, schema.schema, getSubjectIdFromTopic(topic)).flatMap {
              case Left(bytes)       => ZIO.succeed(bytes)
              case Right(avroRecord) => ZIO.attemptBlocking(customKafkaAvroSerializer.serialize(topic, headers, avroRecord))
            }
          // None produces a null payload, and the registry is not contacted.
          case None => ZIO.succeed(null)
        }
      }
    }
  }

  object ProtobufSchemaRegistry {
    /**
     * By default, JSON fields that are absent from the Protobuf descriptor are skipped instead of
     * failing the parse.
     */
    private val defaultJsonParser: JsonFormat.Parser = JsonFormat.parser().ignoringUnknownFields()

    def fromSchema(
        params: SerializerRegistryParams,
        schema: ProtobufSchema,
        parser: JsonFormat.Parser = defaultJsonParser
    ): Serializer[Any, Option[String]] = {

      // Unlike the Avro path, this serializer is built and configured eagerly, when fromSchema is
      // called.
      val serializer = new CustomKafkaProtobufSerializer(params.client, params.isKey, schema).tap(configureSchemaRegistrySerializer(params.config, params.strategy, params.isKey))

      Serializer[Any, Option[String]] { (topic, headers, data) =>
        ZIO.attemptBlocking(
          data
            .map { json =>
              // A new builder is made for each record so that fields from earlier records can't
              // leak in. merge throws on JSON that doesn't fit the message, and attemptBlocking
              // captures that error.
              val builder = schema.confluentSchema.newMessageBuilder()
              parser.merge(json, builder)
              serializer.serialize(topic, headers, builder.build())
            }
            .orNull
        )
      }
    }

    /**
     * Only a Protobuf schema is accepted. Any other type fails with SchemaResolutionFailed, and
     * the resolved version's ID is not passed on.
     */
    def fromSubjectAndVersion(
        params: SerializerRegistryParams,
        subject: String,
        version: Option[Int],
        parser: JsonFormat.Parser = defaultJsonParser
    ): Task[Serializer[Any, Option[String]]] = {
      Schema
        .resolveSchema(params.client, subject, version)
        .flatMap { schemaWithMetadata =>
          schemaWithMetadata.schema match {
            case protoSchema: ProtobufSchema => ZIO.succeed(protoSchema)
            case invalid                     => ZIO.fail(Schema.SchemaParsingError.SchemaResolutionFailed(s"Schema must be Protobuf. Provided: $invalid"))
          }
        }
        .map(schema => fromSchema(params, schema, parser))
    }
  }

  object JsonSchemaRegistry {
    private val defaultObjectMapper: ObjectMapper = Jackson.newObjectMapper()

    /**
     * This entry is passed as serializerProps, so it overrides the same key in the registry
     * properties.
     */
    private val defaultSerializerProps: Map[String, String] = Map("json.fail.invalid.schema" -> "true")

    def fromSchema(
        params: SerializerRegistryParams,
        schema: JsonSchema,
        mapper: ObjectMapper = defaultObjectMapper
    ): Serializer[Any, Option[String]] =
      {
        val serializer = new CustomKafkaJsonSchemaSerializer(params.client, params.isKey, schema)
          .tap(configureSchemaRegistrySerializer(params.config, params.strategy, params.isKey, defaultSerializerProps))

        Serializer[Any, Option[String]] { (topic, headers, data) =>
          ZIO.attemptBlocking(
            data
              .map { json =>
                // The text is parsed into a Jackson tree first. Malformed JSON throws here, and
                // the effect fails before anything reaches the registry.
                val jsonNode = mapper.readTree(json)
                // The payload is wrapped in an envelope together with the schema, so the Confluent
                // serializer uses this schema instead of deriving one from the node.
                val envelope: ObjectNode = JsonSchemaUtils.envelope(schema.confluentSchema, jsonNode)
                serializer.serialize(topic, headers, envelope)
              }
              .orNull
          )
        }
      }

    /**
     * Only a JSON Schema is accepted, and anything else fails with SchemaResolutionFailed. The
     * mapper is passed through to fromSchema.
     */
    def fromSubjectAndVersion(
        params: SerializerRegistryParams,
        subject: String,
        version: Option[Int],
        mapper: ObjectMapper = defaultObjectMapper
    ): Task[Serializer[Any, Option[String]]] =
      Schema
        .resolveSchema(params.client, subject, version)
        .flatMap { schemaWithMetadata =>
          schemaWithMetadata.schema match {
            case jsonSchema: JsonSchema => ZIO.succeed(jsonSchema)
            case invalid                => ZIO.fail(Schema.SchemaParsingError.SchemaResolutionFailed(s"Schema must be Json. Provided: $invalid"))
          }
        }
        .map(schema => fromSchema(params, schema, mapper))

  }

  /**
   * Builds a serializer that writes Avro binary with no registry. convert is given ZIO.none, so it
   * has no schema ID to work with.
   */
  object Avro {
    def make(
        schema: org.apache.avro.Schema
    ): Serializer[Any, Option[String]] = Serializer[Any, Option[String]] {
      case (topic, headers, data) =>
        data match {
          case Some(json) =>
            JsonToAvro.convert(json, schema, ZIO.none).flatMap {
              case Left(bytes) => ZIO.succeed(bytes)
              case Right(avroRecord) =>
                ZIO.attempt {
                  // A new stream and encoder are created for each record, so nothing is shared
                  // between calls. The null argument asks EncoderFactory for a fresh encoder
                  // instead of reusing one.
                  val baos        = new ByteArrayOutputStream()
                  val enc         = EncoderFactory.get.binaryEncoder(baos, null)
                  val datumWriter = new GenericDatumWriter[GenericRecord](schema)
                  datumWriter.write(avroRecord, enc)
                  // The binary encoder buffers its output, so without this flush the byte array
                  // could be empty or cut short.
                  enc.flush()

                  baos.toByteArray
                }
            }
          case None => ZIO.succeed(null)
        }
    }
  }

  /**
   * Groups what every registry serializer needs. isKey and strategy decide the subject name, and
   * config provides the properties for configure.
   */
  final case class SerializerRegistryParams(client: SchemaRegistryClient, config: SchemaRegistryConfig, isKey: Boolean, strategy: SubjectNameStrategy)

  /**
   * The subject name is worked out before serializing so it can appear in the error. If
   * getSubjectName itself throws, that exception escapes without being wrapped.
   */
  final private[serializers] class CustomKafkaAvroSerializer(client: SchemaRegistryClient, isKey: Boolean, schema: ParsedSchema) extends KafkaAvroSerializer(client) {
    override def serialize(topic: String, record: Any): Array[Byte] = {
      val expectedSubjectName = super.getSubjectName(topic, isKey, record, schema)
      try super.serialize(topic, record)
      catch {
        // Only SerializationException is wrapped, keeping the original as the cause. All other
        // exceptions propagate unchanged.
        case cause: SerializationException => throw AvroSerializationException(expectedSubjectName, cause)
      }
    }
  }

  /**
   * The subject name comes from the Confluent form of the schema given at construction, not from
   * the record's own descriptor.
   */
  final private[serializers] class CustomKafkaProtobufSerializer(client: SchemaRegistryClient, isKey: Boolean, val schema: ProtobufSchema) extends KafkaProtobufSerializer[DynamicMessage](client) {
    override def serialize(topic: String, record: DynamicMessage): Array[Byte] = {
      val expectedSubjectName = super.getSubjectName(topic, isKey, record, schema.confluentSchema)
      try super.serialize(topic, record)
      catch {
        case cause: SerializationException => throw ProtobufSerializationException(expectedSubjectName, cause)
      }
    }
  }

  /**
   * Records arrive as enveloped ObjectNodes from JsonSchemaRegistry.fromSchema, and the subject
   * name is computed from the schema held here.
   */
  final private[serializers] class CustomKafkaJsonSchemaSerializer(client: SchemaRegistryClient, isKey: Boolean, val schema: JsonSchema) extends KafkaJsonSchemaSerializer[JsonNode](client) {
    override def serialize(topic: String, record: JsonNode): Array[Byte] = {
      val expectedSubjectName = super.getSubjectName(topic, isKey, record, schema.confluentSchema)
      try super.serialize(topic, record)
      catch {
        case cause: SerializationException => throw JsonSerializationException(expectedSubjectName, cause)
      }
    }
  }

  /**
   * The message names the subject, so a subject missing from the registry shows up in the error
   * text. The underlying failure stays available as the cause.
   */
  abstract class SchemaRegistrySerializationException(expectedSubjectName: String, ex: Exception)
    extends SerializationException(s"Failed to serialize data. Make sure '$expectedSubjectName' subject exists!", ex)

  final case class AvroSerializationException(expectedSubjectName: String, ex: Exception)
    extends SchemaRegistrySerializationException(expectedSubjectName, ex)

  final case class ProtobufSerializationException(expectedSubjectName: String, ex: Exception)
    extends SchemaRegistrySerializationException(expectedSubjectName, ex)

  final case class JsonSerializationException(expectedSubjectName: String, ex: Exception)
    extends SchemaRegistrySerializationException(expectedSubjectName, ex)

}
