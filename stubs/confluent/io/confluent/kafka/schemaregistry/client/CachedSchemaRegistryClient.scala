// Stands in for Confluent's Schema Registry client: a client over an in-memory registry, one per url.
package io.confluent.kafka.schemaregistry.client

import io.confluent.kafka.schemaregistry.ParsedSchema

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import scala.collection.mutable

/**
 * Every client built with the same url shares one registry. Ids count up from 1 in order of
 * registration, a schema already registered under another subject keeping its id; versions count
 * up from 1 within a subject. The cache capacity and the configs are not used.
 */
class CachedSchemaRegistryClient(url: String, cacheCapacity: Int, configs: java.util.Map[String, ?])
    extends SchemaRegistryClient {
  private val registry = CachedSchemaRegistryClient.registries.computeIfAbsent(url, _ => new CachedSchemaRegistryClient.Registry)

  def register(subject: String, schema: ParsedSchema): Int = registry.synchronized {
    val versions = registry.subjects.getOrElseUpdate(subject, mutable.ArrayBuffer.empty)
    versions.find(registry.schemas(_) == schema).getOrElse {
      val id = registry.schemas.collectFirst { case (id, registered) if registered == schema => id }.getOrElse {
        val next = registry.schemas.size + 1
        registry.schemas(next) = schema
        next
      }
      versions += id
      id
    }
  }

  def getId(subject: String, schema: ParsedSchema): Int = registry.synchronized {
    versionsOf(subject)
      .find(registry.schemas(_) == schema)
      .getOrElse(throw new NoSuchElementException(s"Schema not found under subject '$subject'"))
  }

  def getSchemaById(id: Int): ParsedSchema = registry.synchronized {
    registry.schemas.getOrElse(id, throw new NoSuchElementException(s"Schema $id not found"))
  }

  def getLatestSchemaMetadata(subject: String): SchemaMetadata = registry.synchronized {
    metadata(subject, versionsOf(subject).size)
  }

  def getSchemaMetadata(subject: String, version: Int): SchemaMetadata = registry.synchronized {
    metadata(subject, version)
  }

  private def versionsOf(subject: String): mutable.ArrayBuffer[Int] =
    registry.subjects.getOrElse(subject, throw new NoSuchElementException(s"Subject '$subject' not found"))

  private def metadata(subject: String, version: Int): SchemaMetadata = {
    val versions = versionsOf(subject)
    if (version < 1 || version > versions.size)
      throw new NoSuchElementException(s"Version $version of subject '$subject' not found")
    val id     = versions(version - 1)
    val schema = registry.schemas(id)
    SchemaMetadata(id, version, schema.schemaType, schema.canonicalString, Collections.emptyList())
  }
}

object CachedSchemaRegistryClient {
  private final class Registry {
    val schemas: mutable.Map[Int, ParsedSchema]                 = mutable.Map.empty
    val subjects: mutable.Map[String, mutable.ArrayBuffer[Int]] = mutable.Map.empty
  }

  private val registries = new ConcurrentHashMap[String, Registry]()
}
