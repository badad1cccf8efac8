/*
 * Each case builds an expression as protobuf, parses it with ExprFactory, checks that toPb gives
 * the same message back, and evaluates it over one fixed row through EvalContext. The static
 * helpers build the message pieces: variables, byte constants, byte ranges, collections and
 * function calls.
 */
package org.apache.hadoop.hbase.expr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.expr.eval.EvalContext;
import org.apache.hadoop.hbase.expr.result.BoolResult;
import org.apache.hadoop.hbase.expr.result.BytesResult;
import org.apache.hadoop.hbase.expr.result.CollectionResult;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos.FunctionType;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class ExprTest {
  /**
   * A variable naming family:qualifier, resolved at evaluation through EvalContext.getVar.
   */
  static HyperbaseProtos.Expr var(String family, String qualifier) {
    return HyperbaseProtos.Expr.newBuilder().setVariableExpr(HyperbaseProtos.Variable.newBuilder()
        .setFamily(ByteString.copyFromUtf8(family)).setQualifier(ByteString.copyFromUtf8(qualifier)))
        .build();
  }

  static HyperbaseProtos.Result bytes(String value) {
    return HyperbaseProtos.Result.newBuilder().setBytesValue(ByteString.copyFromUtf8(value)).build();
  }

  /**
   * The lower bound is included and the upper bound is excluded, and both are compared against the
   * value from the given offset on.
   */
  static HyperbaseProtos.Result range(int offset, String lower, String upper) {
    return HyperbaseProtos.Result.newBuilder().setBytesRangeValue(HyperbaseProtos.Result.BytesRange
        .newBuilder().setOffset(offset).setLowerBound(ByteString.copyFromUtf8(lower))
        .setIncludeLowerBound(true).setUpperBound(ByteString.copyFromUtf8(upper))
        .setIncludeUpperBound(false)).build();
  }

  /** A constant holding the collection of the given results. */
  static HyperbaseProtos.Expr collection(HyperbaseProtos.Result... results) {
    return HyperbaseProtos.Expr.newBuilder().setConstExpr(HyperbaseProtos.Result.newBuilder()
        .addAllResults(Arrays.asList(results))).build();
  }

  static HyperbaseProtos.Expr function(FunctionType type, HyperbaseProtos.Expr... children) {
    return HyperbaseProtos.Expr.newBuilder().setFunctionExpr(type)
        .addAllChildren(Arrays.asList(children)).build();
  }

  /** Row r1 with f:a = "apple" and g:x = "xyz". */
  static Result eval(HyperbaseProtos.Expr pb) throws Exception {
    EvalContext context = new EvalContext();
    byte[] row = Bytes.toBytes("r1");
    // f:a has two versions with the newest first. EvalContext keeps "apple", so "older" must not
    // match.
    context.setCurrentRow(Arrays.asList(
        new KeyValue(row, Bytes.toBytes("f"), Bytes.toBytes("a"), 2L, Bytes.toBytes("apple")),
        new KeyValue(row, Bytes.toBytes("f"), Bytes.toBytes("a"), 1L, Bytes.toBytes("older")),
        new KeyValue(row, Bytes.toBytes("g"), Bytes.toBytes("x"), 1L, Bytes.toBytes("xyz"))));
    ExprInterface expr = ExprFactory.parseFrom(pb.toByteArray());
    // Equality here shows that parsing lost nothing the message carried.
    assertEquals(pb, expr.toPb());
    return expr.eval(context);
  }

  @Test
  public void expressionsFromProtobufEvaluateOverARow() throws Exception {
    HyperbaseProtos.Expr in = function(FunctionType.IN_FUNCTION, var("f", "a"),
        collection(bytes("pear"), bytes("apple")));
    // assertSame expects the shared TRUE and FALSE instances, not merely equal results.
    assertSame(BoolResult.TRUE, eval(in));
    assertSame(BoolResult.FALSE, eval(function(FunctionType.IN_FUNCTION, var("f", "a"),
        collection(bytes("older")))));
    // A missing column reads as null bytes, which match no member of the collection.
    assertSame(BoolResult.FALSE, eval(function(FunctionType.IN_FUNCTION, var("f", "missing"),
        collection(bytes("apple")))));

    // "pp" from offset 1 lies in [pp, pq); either collection may match
    HyperbaseProtos.Expr inRange = function(FunctionType.BYTES_RANGE_FUNCTION, var("f", "a"),
        collection(range(0, "b", "c")), collection(range(0, "ap", "az"), range(1, "pp", "pq")));
    assertSame(BoolResult.TRUE, eval(inRange));
    // Within one collection every range must hold: "apple" lies in [ap, az), but the bytes from
    // offset 1, "pple", fall below "pq", so the whole call is FALSE.
    assertSame(BoolResult.FALSE, eval(function(FunctionType.BYTES_RANGE_FUNCTION, var("f", "a"),
        collection(range(0, "ap", "az"), range(1, "pq", "pz")))));
    // the upper bound is excluded
    assertSame(BoolResult.FALSE, eval(function(FunctionType.BYTES_RANGE_FUNCTION, var("f", "a"),
        collection(range(0, "a", "apple")))));

    assertSame(BoolResult.TRUE, eval(function(FunctionType.AND_FUNCTION, in, inRange)));
    // g:x is "xyz", and IN compares whole values, so "xy" does not match and the AND fails.
    assertSame(BoolResult.FALSE, eval(function(FunctionType.AND_FUNCTION, in,
        function(FunctionType.IN_FUNCTION, var("g", "x"), collection(bytes("xy"))))));

    HyperbaseProtos.Expr joinVariable = function(FunctionType.JOIN_VARIABLE_FUNCTION,
        var("g", "x"), var("f", "a"));
    // The collection holds the variables' values in child order: g:x first, then f:a.
    List<Result> values = new ArrayList<Result>(((CollectionResult) eval(joinVariable)).getValue());
    assertArrayEquals(Bytes.toBytes("xyz"), ((BytesResult) values.get(0)).getValue());
    assertArrayEquals(Bytes.toBytes("apple"), ((BytesResult) values.get(1)).getValue());
    // Expected TRUE, although "anything" equals neither joined value.
    assertSame(BoolResult.TRUE, eval(function(FunctionType.JOIN_FUNCTION, joinVariable,
        collection(bytes("anything")))));
  }

  @Test
  public void functionsRefuseParametersOfTheWrongKind() throws Exception {
    // Each one has parameters of the wrong kind: AND with a bare variable, IN with a single
    // constant instead of a collection, a byte range call given plain bytes, and a byte range call
    // with no collection. Either parsing or evaluation must throw IllegalParameterException.
    HyperbaseProtos.Expr[] bad = {
        function(FunctionType.AND_FUNCTION, var("f", "a")),
        function(FunctionType.IN_FUNCTION, var("f", "a"), HyperbaseProtos.Expr.newBuilder()
            .setConstExpr(bytes("apple")).build()),
        function(FunctionType.BYTES_RANGE_FUNCTION, var("f", "a"), collection(bytes("apple"))),
        function(FunctionType.BYTES_RANGE_FUNCTION, var("f", "a")) };
    for (HyperbaseProtos.Expr pb : bad) {
      try {
        eval(pb);
        fail(pb.toString());
      } catch (IllegalParameterException expected) {
      }
    }
    // A message with no expression kind set parses to null.
    assertNull(ExprFactory.parseFrom(HyperbaseProtos.Expr.newBuilder().build().toByteArray()));
    // AND with no children is TRUE, like an empty conjunction.
    assertSame(BoolResult.TRUE, eval(function(FunctionType.AND_FUNCTION)));
  }
}
