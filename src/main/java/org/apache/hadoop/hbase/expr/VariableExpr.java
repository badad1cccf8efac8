/*
 * Evaluates a column reference by asking the context for the value under its family and qualifier,
 * and can turn itself into a protobuf Expr that carries a Variable.
 */
package org.apache.hadoop.hbase.expr;

import com.google.protobuf.ByteString;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * This holds a family/qualifier reference which is used to get the
 * corresponding value from the evaluation {@link Context}.
 * Provides utility method {@link VariableExpr#toPb} to serialize a VariableExpr into
 * protobuffer - Expr.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class VariableExpr extends AbstractExpr {
    /**
     * Both arrays are stored as given, not copied, and the getters return the same arrays, so a
     * caller that changes them changes this expression.
     */
    private byte[] family;
    private byte[] qualifier;

    VariableExpr(byte[] family, byte[] qualifier) {
        this.family = family;
        this.qualifier = qualifier;
    }

    @Override
    public Result eval(Context context) {
        return context.getVar(family, qualifier);
    }

    public byte[] getFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    @Override
    public HyperbaseProtos.Expr toPb() {
        HyperbaseProtos.Expr.Builder builder = HyperbaseProtos.Expr.newBuilder();
        // ByteString.copyFrom copies the arrays, so later changes to family or qualifier do not
        // reach a message already built.
        HyperbaseProtos.Variable.Builder columnBuilder = HyperbaseProtos.Variable.newBuilder()
                .setFamily(ByteString.copyFrom(family))
                .setQualifier(ByteString.copyFrom(qualifier));
        builder.setVariableExpr(columnBuilder);
        return builder.build();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getName()).append(". ");
        // Bytes.toString decodes UTF-8; with family "cf" and qualifier "q" the result ends in
        // "family: cf.qualifier: q." with no space between the parts.
        sb.append("family: " + Bytes.toString(family) + ".");
        sb.append("qualifier: " + Bytes.toString(qualifier) + ".");
        return sb.toString();
    }
}
