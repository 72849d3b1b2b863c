/*
 * Stand-in for the maker's library com.zalralio.rddlike: its logging trait is scala-logging's.
 */
package com.zalralio

package object rddlike {
  type LazyLogging = com.typesafe.scalalogging.slf4j.LazyLogging
}
