/*
 * Checked IOException that several decode methods throw, wrapping whatever exception a malformed
 * or truncated byte array raised while being read.
 */
package org.apache.hadoop.hyperbase.datatype;

import java.io.IOException;

public class DataMayCorruptException  extends IOException {
  public DataMayCorruptException() {
  }

  public DataMayCorruptException(String message) {
    super(message);
  }

  public DataMayCorruptException(String message, Throwable cause) {
    super(message, cause);
  }

  public DataMayCorruptException(Throwable cause) {
    super(cause);
  }
}
