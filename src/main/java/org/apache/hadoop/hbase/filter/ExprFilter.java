/*
 * Filters whole rows by evaluating an expression over all of a row's cells. Every cell passes
 * filterKeyValue. Once the row is complete, filterRowCells gives its cells as KeyValues to the
 * expression through a shared EvalContext and records whether to drop the row, and filterRow
 * reports that flag. A row is kept only when the expression returns a BoolResult holding true. The
 * filter serializes as an ExprFilter protobuf holding the expression's message.
 */
package org.apache.hadoop.hbase.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.expr.ExprFactory;
import org.apache.hadoop.hbase.expr.ExprInterface;
import org.apache.hadoop.hbase.expr.eval.EvalContext;
import org.apache.hadoop.hbase.expr.result.BoolResult;
import org.apache.hadoop.hbase.expr.result.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class ExprFilter extends FilterBase {
    /**
     * Static logger
     */
    static final Log LOG = LogFactory.getLog(ExprFilter.class);

    /**
     * Null when the no-argument constructor is used; every row is then dropped.
     */
    protected ExprInterface expression;
    /**
     * One context is reused for every row, and each evaluation first replaces its current row.
     */
    protected EvalContext context;
    /**
     * True means the current row is dropped. filterRowCells sets it for each row, and reset clears
     * it.
     */
    protected boolean filtered;

    public ExprFilter() {
        this(null);
    }

    public ExprFilter(ExprInterface expression) {
        this.expression = expression;
        this.context = new EvalContext();
        this.filtered = false;
    }

    public ExprInterface getExpression() {
        return expression;
    }

    @Override
    public void reset() {
        // Clears the previous row's decision so it cannot carry over into the next row.
        this.filtered = false;
    }

    @Override
    public ReturnCode filterKeyValue(Cell ignored) {
        // Every cell is kept here so the expression later sees the complete row.
        return ReturnCode.INCLUDE;
    }

    @Override
    public void filterRowCells(List<Cell> ignored) throws IOException {
        List<KeyValue> kvs = new ArrayList<KeyValue>(ignored.size());
        for (Cell c : ignored) {
            // Each cell is converted because the context takes its current row as a list of
            // KeyValues.
            KeyValue kv = KeyValueUtil.ensureKeyValue(c);
            kvs.add(kv);
        }
        filterRow(kvs);
        // The row's cells are replaced by the converted list with the same content; only filterRow
        // decides whether the row survives.
        ignored.clear();
        ignored.addAll(kvs);
    }

    private void filterRow(List<KeyValue> kvs) {
        if (expression != null) {
            context.setCurrentRow(kvs);
            try {
                Result r = expression.eval(context);
                if (r instanceof BoolResult) {
                    // A true result keeps the row, and a false result drops it.
                    this.filtered = !((BoolResult) r).getValue();
                    return;
                } else {
                    // Falls through and drops the row, for example when the expression yields a
                    // BytesResult.
                    LOG.warn("ExprFilter's result is not BooleanResult! " + expression);
                }
            } catch (Throwable t) {
                // Any Throwable is logged together with the row's cells, and the row is dropped
                // instead of failing the scan.
                LOG.warn("Catch exception in ExprFilter: " + t);
                LOG.warn("ExprFilter's exprsssion " + expression);
                LOG.warn("KeyValue: " + kvs.size());
                for (KeyValue kv : kvs) {
                    LOG.warn(kv);
                }
            }
        }
        this.filtered = true;
    }

    @Override
    public boolean hasFilterRow() {
        // Returning true makes HBase call filterRowCells and filterRow for each row.
        return true;
    }

    @Override
    public boolean filterRow() {
        return this.filtered;
    }

    @Override
    public String toString() {
        return "ExprFilter-Expression:" + expression;
    }

    public HyperbaseProtos.ExprFilter toPb() {
        HyperbaseProtos.ExprFilter.Builder builder = HyperbaseProtos.ExprFilter.newBuilder();
        builder.setExpr(this.expression.toPb());
        return builder.build();
    }

    public static Filter parseFrom(final byte[] pbBytes) throws DeserializationException {
        try {
            HyperbaseProtos.ExprFilter exprFilter = HyperbaseProtos.ExprFilter.parseFrom(pbBytes);
            // A message without an expression is rejected instead of producing a filter that would
            // drop every row.
            if (exprFilter.hasExpr()) {
                return new ExprFilter(ExprFactory.parseFrom(exprFilter.getExpr().toByteArray()));
            }
        } catch (IOException e) {
            throw new DeserializationException(e);
        }
        throw new DeserializationException("Can not get ExprFilter by parse from PB's bytes!");
    }

    @Override
    public byte[] toByteArray() throws IOException {
        return toPb().toByteArray();
    }
}
