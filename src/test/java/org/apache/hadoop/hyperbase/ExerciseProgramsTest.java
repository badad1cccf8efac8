/*
 * Runs the main methods of SchemaUtil, DecimalHDataType, Mapping and LookupScanner one after
 * another. Each run's standard output and error are captured into one UTF-8 string, and the test
 * checks that the string contains fragments showing the program reached its end.
 */
package org.apache.hadoop.hyperbase;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.hadoop.hyperbase.client.LookupScanner;
import org.apache.hadoop.hyperbase.datatype.DecimalHDataType;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.util.SchemaUtil;
import org.junit.Test;

public class ExerciseProgramsTest {
  interface Program {
    void run() throws Exception;
  }

  /** What the program prints on standard output and standard error. */
  static String output(Program program) throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Auto-flush pushes each println into the buffer, and the same UTF-8 charset is used again
    // when the bytes are decoded.
    PrintStream capture = new PrintStream(bytes, true, "UTF-8");
    System.setOut(capture);
    System.setErr(capture);
    try {
      program.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return bytes.toString("UTF-8");
  }

  @Test
  public void exerciseProgramsRunToTheEnd() throws Exception {
    String schema = output(() -> SchemaUtil.main(new String[0]));
    assertTrue(schema, schema.contains("f:c12:decimal(5#22),f:c13:struct<string# int#varchar(10)#"));
    assertTrue(schema, schema.contains("org.apache.hadoop.hyperbase.datatype.StructHDataType"));
    // The last thing SchemaUtil prints is null.
    assertTrue(schema, schema.trim().endsWith("null"));

    String decimal = output(() -> DecimalHDataType.main(new String[0]));
    for (String value : new String[] { "\n10.2\n", "\n102\n", "\n-10.2\n", "\n-102\n",
        "\n999.99999999999999999999999999999999999\n" }) {
      assertTrue(decimal, decimal.contains(value));
    }

    String mapping = output(() -> Mapping.main(new String[0]));
    assertTrue(mapping, mapping.contains("\"tableName\" : \"table\""));
    assertTrue(mapping, mapping.contains("qualifier : q1") && mapping.contains("qualifier : q2"));

    String lookup = output(() -> LookupScanner.main(new String[0]));
    // The four ranges must appear in this order on consecutive lines.
    assertTrue(lookup, lookup.contains("start : 0, stop : 3\nstart : 5, stop : 9\n"
        + "start : 90, stop : 94\nstart : 97, stop : 99\n"));
  }
}
