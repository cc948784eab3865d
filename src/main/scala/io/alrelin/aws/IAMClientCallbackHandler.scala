/*
 * Supplies AWS credentials to MSK IAM authentication by combining static keys found in
 * configuration with the parent handler's own credential lookup. configure runs first: it reads
 * the static keys once, preferring the IAM login module's JAAS options over the client configs,
 * and reads the ordering flag. handleCallback then uses that flag to choose which source to try
 * first for each callback. Both fields are volatile, so values written by configure are visible to
 * threads that handle later callbacks.
 */
package io.alrelin.aws

import software.amazon.awssdk.auth.credentials.{AwsBasicCredentials, AwsCredentials}
import software.amazon.msk.auth.iam.IAMLoginModule
import software.amazon.msk.auth.iam.internals.AWSCredentialsCallback

import java.util
import javax.security.auth.login.AppConfigurationEntry
import scala.jdk.CollectionConverters.{ListHasAsScala, MapHasAsScala}
import scala.util.Try

object IAMClientCallbackHandler {
  private val loginModuleName: String                = classOf[IAMLoginModule].getCanonicalName
  /**
   * Read from the client configs; if it is missing or toBoolean rejects it (anything other than
   * true or false in any case), configure falls back to true.
   */
  val useClusterCredentialsFirstKey: String          = "use.cluster.credentials.first"
}

/** This class does a best effort to extract an AwsCredentials from JAAS config
  */
final class IAMClientCallbackHandler extends software.amazon.msk.auth.iam.IAMClientCallbackHandler {

  import IAMClientCallbackHandler._

  @volatile protected var credentialsOpt: Option[AwsCredentials]  = None
  @volatile protected var useClusterCredentialsFirst: Boolean = true

  override def configure(configs: util.Map[String, _], saslMechanism: String, jaasConfigEntries: util.List[AppConfigurationEntry]): Unit = {
    super.configure(configs, saslMechanism, jaasConfigEntries)
    val scalaConfigs = configs.asScala.toMap

    // Gives None unless both keys are present; values of any type are turned into strings with
    // toString.
    def extractCredentialsFromMap(config: Map[String, Any]) = {
      for {
        accessKey <- config.get("aws_access_key_id").map(_.toString)
        secretKey <- config.get("aws_secret_access_key").map(_.toString)
      } yield AwsBasicCredentials.create(accessKey, secretKey)
    }

    def loadFromConfigs(): Option[AwsCredentials] = {
      extractCredentialsFromMap(scalaConfigs)
    }

    def loadFromJAASConfig(): Option[AwsCredentials] = {
      for {
        // Only the first JAAS entry whose login module name equals IAMLoginModule's canonical name
        // is consulted.
        config     <- jaasConfigEntries.asScala.find(_.getLoginModuleName == loginModuleName)
        options    = config.getOptions.asScala.toMap
        creds      <- extractCredentialsFromMap(options)
      } yield creds
    }

    useClusterCredentialsFirst = Try {
      scalaConfigs(useClusterCredentialsFirstKey).toString.toBoolean
    }
      .getOrElse(true)
    // When both sources carry keys, the JAAS options win over the client configs.
    credentialsOpt = loadFromJAASConfig() orElse loadFromConfigs()
  }

  /**
   * Tries the parent's lookup first and uses the static keys only if it fails; its exception
   * reaches the callback only when there are no static keys either.
   */
  protected def loadAWSChainFirst(callback: AWSCredentialsCallback): Unit = {
    val awsCallback = new AWSCredentialsCallback
    super.handleCallback(awsCallback)
    if (awsCallback.isSuccessful) {
      callback.setAwsCredentials(awsCallback.getAwsCredentials)
    } else {
      credentialsOpt match {
        case None =>
          callback.setLoadingException(awsCallback.getLoadingException)
        case Some(credentials) =>
          callback.setAwsCredentials(credentials)
      }
    }
  }

  /**
   * Uses the static keys when present, and the parent's lookup is then never called; without them,
   * the parent's result or exception goes to the callback.
   */
  protected def loadClusterCredentialsFirst(callback: AWSCredentialsCallback): Unit = {
    credentialsOpt match {
      case Some(credentials) =>
        callback.setAwsCredentials(credentials)
      case None =>
        val awsCallback = new AWSCredentialsCallback
        super.handleCallback(awsCallback)
        if (awsCallback.isSuccessful) {
          callback.setAwsCredentials(awsCallback.getAwsCredentials)
        } else {
          callback.setLoadingException(awsCallback.getLoadingException)
        }
    }
  }

  override def handleCallback(callback: AWSCredentialsCallback): Unit = {
    if (useClusterCredentialsFirst)
      loadClusterCredentialsFirst(callback)
    else
      loadAWSChainFirst(callback)
  }
}
