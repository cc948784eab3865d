// Stands in for Confluent's Schema Registry client: the message-index list that frames a Protobuf payload.
package io.confluent.kafka.schemaregistry.protobuf

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The path to a message type in its file: the index among the top-level types, then among the
 * nested types of each level. Written as a zig-zag varint count and the indexes as zig-zag varints,
 * the list [0] as a single 0.
 */
final class MessageIndexes(val indexes: List[Int]) {
  def toByteArray: Array[Byte] = {
    val bytes  = new ByteArrayOutputStream()
    val output = CodedOutputStream.newInstance(bytes)
    if (indexes == List(0)) output.writeSInt32NoTag(0)
    else {
      output.writeSInt32NoTag(indexes.size)
      indexes.foreach(output.writeSInt32NoTag)
    }
    output.flush()
    bytes.toByteArray
  }
}

object MessageIndexes {
  def readFrom(bytes: Array[Byte]): MessageIndexes = readFrom(ByteBuffer.wrap(bytes))

  /** Reads from the buffer's position and leaves it just past the list. */
  private[confluent] def readFrom(buffer: ByteBuffer): MessageIndexes = {
    val input   = CodedInputStream.newInstance(buffer.array, buffer.arrayOffset + buffer.position, buffer.remaining)
    val count   = input.readSInt32()
    val indexes = if (count == 0) List(0) else List.fill(count)(input.readSInt32())
    buffer.position(buffer.position + input.getTotalBytesRead)
    MessageIndexes(indexes)
  }
}
