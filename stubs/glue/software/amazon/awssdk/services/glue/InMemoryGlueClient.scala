// Stand-in for the AWS Glue service, which can't be reached here: holds schema versions in memory and answers getSchemaVersion.
package software.amazon.awssdk.services.glue

import software.amazon.awssdk.services.glue.model.{DataFormat, EntityNotFoundException, GetSchemaVersionRequest, GetSchemaVersionResponse, SchemaVersionStatus}

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

final class InMemoryGlueClient extends GlueClient {
  private val versions = new ConcurrentHashMap[UUID, (String, DataFormat)]

  def putSchemaVersion(versionId: UUID, definition: String, dataFormat: DataFormat): Unit =
    versions.put(versionId, (definition, dataFormat))

  override def getSchemaVersion(request: GetSchemaVersionRequest): GetSchemaVersionResponse =
    // Only lookups by schemaVersionId are answered; a request that names a schema and version
    // number has a null id and fails here, unlike Glue.
    Option(versions.get(UUID.fromString(request.schemaVersionId))) match {
      case Some((definition, dataFormat)) =>
        GetSchemaVersionResponse
          .builder()
          .schemaVersionId(request.schemaVersionId)
          .schemaArn(s"arn:aws:glue:local:000000000000:schema/in-memory/${request.schemaVersionId}")
          .schemaDefinition(definition)
          .dataFormat(dataFormat)
          .status(SchemaVersionStatus.AVAILABLE)
          .build()
      case None                           =>
        throw EntityNotFoundException.builder().message(s"Schema version ${request.schemaVersionId} not found").build()
    }

  override def serviceName(): String = GlueClient.SERVICE_NAME

  override def close(): Unit = ()
}
