package org.apache.hadoop.hyperbase.fulltextindex.exception;

/**
 * Thrown when the configuration lacks the keys needed to reach Elasticsearch.
 */
public class ConfMissingException extends Exception {
  public ConfMissingException(String msg) {
    super(msg);
  }
}
