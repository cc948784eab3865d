/*
 * Field paths are dot-joined strings of keys, as built by addToPath.
 */
package io.alrelin.datamasking

package object core {
  type FieldName = String
}
