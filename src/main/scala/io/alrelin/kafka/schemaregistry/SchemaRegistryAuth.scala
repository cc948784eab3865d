/*
 * Models the ways a schema registry client can authenticate, each variant turning its credentials
 * into the string properties a Kafka client config expects, while the sealed trait keeps the set
 * of variants closed.
 */
package io.alrelin.kafka.schemaregistry

sealed trait SchemaRegistryAuth {
  // return the Kafka properties fields for authenticating
  def kafkaProperties: Map[String, String]
}

object SchemaRegistryAuth {
  case object NoAuth                                                       extends SchemaRegistryAuth {
    override val kafkaProperties: Map[String, String] = Map.empty
  }
  final case class SchemaRegistryAuthBasicUserInfo(username: String, password: String) extends SchemaRegistryAuth {
    /**
     * Both the plain and the schema.registry-prefixed user-info keys carry the same pair, so user
     * and pw give user:pw under each.
     */
    override val kafkaProperties: Map[String, String] = Map(
      "basic.auth.credentials.source"        -> "USER_INFO",
      "basic.auth.user.info"                 -> s"$username:$password",
      "schema.registry.basic.auth.user.info" -> s"$username:$password"
    )
  }
  final case class SchemaRegistryAuthBearerStatic(token: String)       extends SchemaRegistryAuth {
    override val kafkaProperties: Map[String, String] = Map(
      "bearer.auth.credentials.source" -> "STATIC_TOKEN",
      "bearer.auth.token"              -> token
    )
  }
}
