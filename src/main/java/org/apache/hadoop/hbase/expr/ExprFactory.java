/*
 * Creates expression tree nodes, whose constructors are protected, and rebuilds a tree from the
 * protobuf bytes that toPb writes. parseFrom decodes one Expr message as a constant, a variable or
 * a function node. For function nodes it parses each child message recursively and regroups the
 * children by kind for each function type it handles. A message it cannot match yields null.
 */
package org.apache.hadoop.hbase.expr;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.expr.result.ResultFactory;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class ExprFactory {
  public static ExprInterface createConstExpr(Result result) {
    return new ConstExpr(result);
  }

  public static ExprInterface createVariableExpr(byte[] columnFamily, byte[] qualifier) {
    return new VariableExpr(columnFamily, qualifier);
  }

  public static ExprInterface createVariableExpr(HyperbaseProtos.Variable variable) {
    return new VariableExpr(variable.getFamily().toByteArray(), variable.getQualifier().toByteArray());
  }

  public static ExprInterface createAndExpr(List<ExprInterface> exprList) {
    return new AndExpr(exprList);
  }

  public static ExprInterface createBytesRangeExpr(ExprInterface var, ExprInterface bytesRange) {
    return new BytesRangeExpr(var, bytesRange);
  }

  public static ExprInterface createMultiBytesRangeExpr(ExprInterface var, List<ExprInterface> bytesRangeList) {
    // The variable goes first and the range constants follow in their given order, which is the
    // layout BytesRangeExpr reads back by type.
    List<ExprInterface> paramList = Lists.newArrayList(var);
    paramList.addAll(bytesRangeList);
    return new BytesRangeExpr(paramList);
  }

  public static ExprInterface createInExpr(ExprInterface var, ExprInterface collectionResultExpr) {
    return new InExpr(var, collectionResultExpr);
  }

  public static ExprInterface createJoinExpr(ExprInterface joinVar, ExprInterface collectionResultExpr) {
    return new JoinExpr(joinVar, collectionResultExpr);
  }

  public static ExprInterface createJoinVariableExpr(List<ExprInterface> variables) {
    return new JoinVariableExpr(variables);
  }

  public static ExprInterface parseFrom(byte[] pbBytes) throws IOException {
    // Invalid bytes make protobuf throw an InvalidProtocolBufferException, which is an
    // IOException.
    HyperbaseProtos.Expr proto = HyperbaseProtos.Expr.parseFrom(pbBytes);

    // Kinds are checked in the order constant, variable, function; a message with none of them
    // falls through to null.
    if (proto.hasConstExpr()) {
      return createConstExpr(ResultFactory.parseFrom(proto.getConstExpr().toByteArray()));
    } else if (proto.hasVariableExpr()) {
      return createVariableExpr(proto.getVariableExpr());
    } else if (proto.hasFunctionExpr()) {
      HyperbaseProtos.FunctionType func = proto.getFunctionExpr();
      switch (func) {
        case AND_FUNCTION: {
          List<ExprInterface> exprCollection = new ArrayList<ExprInterface>();
          for (HyperbaseProtos.Expr exprPb : proto.getChildrenList()) {
            // Each child is serialized back to bytes and parsed through this same method, so
            // nesting of any depth is rebuilt.
            ExprInterface expr = parseFrom(exprPb.toByteArray());
            exprCollection.add(expr);
          }

          // AND keeps every child in its encoded order.
          return createAndExpr(exprCollection);
        }

        case BYTES_RANGE_FUNCTION: {
          ExprInterface variExpr = null;
          List<ExprInterface> bytesRangeExprs = new ArrayList<ExprInterface>();
          for (HyperbaseProtos.Expr exprPb : proto.getChildrenList()) {
            ExprInterface expr = parseFrom(exprPb.toByteArray());
            // Children are grouped by kind: a later variable replaces an earlier one, and children
            // that are neither variables nor constants are dropped. Example: children const a,
            // variable v, const b are rebuilt as v, a, b.
            if (expr instanceof VariableExpr) {
              variExpr = expr;
            } else if (expr instanceof ConstExpr) {
              bytesRangeExprs.add(expr);
            }
          }

          return createMultiBytesRangeExpr(variExpr, bytesRangeExprs);
        }

        case IN_FUNCTION: {
          ExprInterface variExpr = null;
          ExprInterface constExpr = null;
          for (HyperbaseProtos.Expr exprPb : proto.getChildrenList()) {
            ExprInterface expr = parseFrom(exprPb.toByteArray());
            if (expr instanceof VariableExpr) {
              // Only the last variable and the last constant are kept; if either is missing, null
              // is passed to the node in its place.
              variExpr = expr;
            } else if (expr instanceof ConstExpr) {
              constExpr = expr;
            }
          }

          return createInExpr(variExpr, constExpr);
        }

        case JOIN_FUNCTION: {
          ExprInterface joinVarExpr = null;
          ExprInterface joinConstExpr = null;
          for (HyperbaseProtos.Expr exprPb : proto.getChildrenList()) {
            ExprInterface expr = parseFrom(exprPb.toByteArray());
            // Only a JoinVariableExpr counts as the join variable here; a plain VariableExpr child
            // is dropped.
            if (expr instanceof JoinVariableExpr) {
              joinVarExpr = expr;
            } else if (expr instanceof ConstExpr) {
              joinConstExpr = expr;
            }
          }

          return createJoinExpr(joinVarExpr, joinConstExpr);
        }

        case JOIN_VARIABLE_FUNCTION: {
          List<ExprInterface> variables = new ArrayList<ExprInterface>();
          for (HyperbaseProtos.Expr exprPb : proto.getChildrenList()) {
            ExprInterface expr = parseFrom(exprPb.toByteArray());
            // Non-variable children are dropped, so the rebuilt node holds only the variables, in
            // their encoded order.
            if (expr instanceof VariableExpr) {
              variables.add(expr);
            }
          }

          return createJoinVariableExpr(variables);
        }
      }
    }

    // Reached for a function type not handled above, and for a message with none of the three
    // kinds.
    return null;
  }
}
