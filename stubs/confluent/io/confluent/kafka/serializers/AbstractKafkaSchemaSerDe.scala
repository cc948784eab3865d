// Stands in for Confluent's Schema Registry client: what the schema serdes share, config and wire format.
package io.confluent.kafka.serializers

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.serializers.subject.TopicNameStrategy
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy
import org.apache.kafka.common.config.ConfigException
import org.apache.kafka.common.errors.SerializationException

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import scala.util.control.NonFatal

/**
 * The wire format: the magic byte 0, the schema id as 4 big-endian bytes, then the payload.
 */
abstract class AbstractKafkaSchemaSerDe {
  protected var isKey: Boolean = false

  private var autoRegisterSchemas: Boolean                  = true
  private var keySubjectNameStrategy: SubjectNameStrategy   = new TopicNameStrategy
  private var valueSubjectNameStrategy: SubjectNameStrategy = new TopicNameStrategy

  /** Reads the registry url (required), auto.register.schemas and the key and value subject name strategies. */
  protected def configureSerDe(configs: java.util.Map[String, ?]): Unit = {
    if (configs.get("schema.registry.url") == null)
      throw new ConfigException("Missing required configuration \"schema.registry.url\"")
    autoRegisterSchemas = booleanConfig(configs, "auto.register.schemas", autoRegisterSchemas)
    keySubjectNameStrategy = strategyConfig(configs, "key.subject.name.strategy", keySubjectNameStrategy)
    valueSubjectNameStrategy = strategyConfig(configs, "value.subject.name.strategy", valueSubjectNameStrategy)
  }

  protected def booleanConfig(configs: java.util.Map[String, ?], key: String, default: Boolean): Boolean =
    Option(configs.get(key)).fold(default)(_.toString.toBoolean)

  private def strategyConfig(
      configs: java.util.Map[String, ?],
      key: String,
      default: SubjectNameStrategy
  ): SubjectNameStrategy = configs.get(key) match {
    case null          => default
    case cls: Class[?] => cls.getDeclaredConstructor().newInstance().asInstanceOf[SubjectNameStrategy]
    case className     =>
      Class.forName(className.toString).getDeclaredConstructor().newInstance().asInstanceOf[SubjectNameStrategy]
  }

  protected def getSubjectName(topic: String, isKey: Boolean, value: Any, schema: ParsedSchema): String =
    (if (isKey) keySubjectNameStrategy else valueSubjectNameStrategy).subjectName(topic, isKey, schema)

  /**
   * Frames what writePayload writes with the id of the schema under the topic's subject, registering
   * the schema there first when auto.register.schemas is on.
   */
  protected def serializeWithSchema(
      client: SchemaRegistryClient,
      topic: String,
      value: Any,
      schema: ParsedSchema
  )(writePayload: ByteArrayOutputStream => Unit): Array[Byte] =
    failingAsSerialization(s"Error serializing a ${schema.schemaType} message for topic $topic") {
      val subject = getSubjectName(topic, isKey, value, schema)
      val id      = if (autoRegisterSchemas) client.register(subject, schema) else client.getId(subject, schema)
      val out     = new ByteArrayOutputStream()
      out.write(AbstractKafkaSchemaSerDe.MagicByte)
      out.write(ByteBuffer.allocate(AbstractKafkaSchemaSerDe.IdSize).putInt(id).array())
      writePayload(out)
      out.toByteArray
    }

  /** Hands the writer schema named by the id and the buffer positioned at the payload to readPayload. */
  protected def deserializeWithSchema[T](client: SchemaRegistryClient, data: Array[Byte])(
      readPayload: (ParsedSchema, ByteBuffer) => T
  ): T =
    if (data == null) null.asInstanceOf[T]
    else
      failingAsSerialization("Error deserializing a schema registry message") {
        val buffer = ByteBuffer.wrap(data)
        if (buffer.remaining < 1 + AbstractKafkaSchemaSerDe.IdSize || buffer.get() != AbstractKafkaSchemaSerDe.MagicByte)
          throw new SerializationException("Unknown magic byte")
        readPayload(client.getSchemaById(buffer.getInt()), buffer)
      }

  private def failingAsSerialization[T](message: String)(body: => T): T =
    try body
    catch {
      case e: SerializationException => throw e
      case NonFatal(e)               => throw new SerializationException(message, e)
    }
}

object AbstractKafkaSchemaSerDe {
  private val MagicByte: Byte = 0
  private val IdSize          = 4
}
