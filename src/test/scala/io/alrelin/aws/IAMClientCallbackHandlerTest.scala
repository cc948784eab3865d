/*
 * Tests the order in which IAMClientCallbackHandler picks AWS credentials: complete JAAS options,
 * then client configs, then the default provider chain, unless the cluster-credentials-first flag
 * is false. The chain is fed through Java system properties, with EC2 metadata lookup turned off.
 */
package io.alrelin.aws

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import software.amazon.msk.auth.iam.IAMLoginModule
import software.amazon.msk.auth.iam.internals.AWSCredentialsCallback

import javax.security.auth.callback.Callback
import javax.security.auth.login.AppConfigurationEntry
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag.REQUIRED
import scala.jdk.CollectionConverters.*

class IAMClientCallbackHandlerTest {
  private def keys(id: String) = Map("aws_access_key_id" -> id, "aws_secret_access_key" -> s"$id-secret")

  /**
   * Configures a fresh handler for AWS_MSK_IAM, adding a JAAS entry for IAMLoginModule only when
   * options are given, and returns the callback after handle has filled it.
   */
  private def resolve(configs: Map[String, String], jaas: Map[String, String] = Map.empty): AWSCredentialsCallback = {
    val handler = new IAMClientCallbackHandler
    val entries = if (jaas.isEmpty) Nil else List(new AppConfigurationEntry(classOf[IAMLoginModule].getName, REQUIRED, jaas.asJava))
    handler.configure(configs.asJava, "AWS_MSK_IAM", entries.asJava)
    val callback = new AWSCredentialsCallback
    handler.handle(Array[Callback](callback))
    callback
  }

  private def creds(configs: Map[String, String], jaas: Map[String, String] = Map.empty) = {
    val credentials = resolve(configs, jaas).getAwsCredentials
    (credentials.accessKeyId, credentials.secretAccessKey)
  }

  private def withChain[A](credentials: Boolean)(body: => A): A = {
    // Sets, or when credentials is false clears, the system properties the default chain reads.
    // EC2 metadata is disabled so no instance lookup happens, and the previous values are restored
    // afterwards, cleared where they were unset.
    val props = Map("aws.disableEc2Metadata" -> Some("true"), "aws.accessKeyId" -> Option.when(credentials)("chain"), "aws.secretAccessKey" -> Option.when(credentials)("chain-secret"))
    def set(values: Map[String, Option[String]]) = values.foreach((k, v) => v.fold(System.clearProperty(k))(System.setProperty(k, _)))
    val saved = props.map((k, _) => k -> Option(System.getProperty(k)))
    set(props)
    try body
    finally set(saved)
  }

  @Test def credentialsFromJaasOptions(): Unit =
    withChain(credentials = true)(assertEquals(("jaas", "jaas-secret"), creds(Map.empty, keys("jaas"))))

  @Test def jaasOptionsWinOverClientConfigsWhenComplete(): Unit = withChain(credentials = true) {
    assertEquals(("cfg", "cfg-secret"), creds(keys("cfg")))
    assertEquals(("jaas", "jaas-secret"), creds(keys("cfg"), keys("jaas")))
    // A JAAS entry that lacks the secret is ignored, and the client configs are used.
    assertEquals(("cfg", "cfg-secret"), creds(keys("cfg"), keys("jaas") - "aws_secret_access_key"))
  }

  @Test def chainFirstWhenClusterCredentialsAreNotFirst(): Unit = {
    val first      = IAMClientCallbackHandler.useClusterCredentialsFirstKey
    val chainFirst = keys("cfg") + (first -> "false")
    withChain(credentials = true) {
      assertEquals(("chain", "chain-secret"), creds(chainFirst))
      assertEquals(("cfg", "cfg-secret"), creds(keys("cfg") + (first -> "true")))
    }
    withChain(credentials = false) {
      assertEquals(("cfg", "cfg-secret"), creds(chainFirst))
      // With the chain first but empty, configured keys are still used; with no keys at all,
      // resolution leaves a loading exception on the callback.
      assertNotNull(resolve(Map(first -> "false")).getLoadingException)
    }
  }

  @Test def defaultChainWhenNothingIsConfigured(): Unit = {
    withChain(credentials = true)(assertEquals(("chain", "chain-secret"), creds(Map.empty)))
    val failed = withChain(credentials = false)(resolve(Map.empty))
    assertFalse(failed.isSuccessful)
    assertNotNull(failed.getLoadingException)
  }
}
