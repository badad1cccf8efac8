package org.apache.hadoop.hbase.filter;

import com.google.protobuf.HBaseZeroCopyByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Drops a row when the given qualifier appears in it, and keeps rows where that column is absent.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class ColumnIsNullFilter extends FilterBase {

    private boolean found = false;
    private boolean passed = false;
    private byte[] passedFamily = null;
    private byte[] qualifier = null;
    private byte[] row = null;
    private boolean needFilterRow = false;

    public ColumnIsNullFilter() {
        // do nothing.
    }

    public ColumnIsNullFilter(byte[] qualifier) {
        this.qualifier = qualifier;
    }

    /**
     * Clears only per-row state. The qualifier is kept across rows.
     */
    @Override
    public void reset() {
        found = false;
        passed = false;
        row = null;
        needFilterRow = false;
    }

    /**
     * Relies on cells arriving in ascending qualifier order within a family. Once a qualifier sorts
     * past the target, the column cannot appear later in that family, so its further cells are
     * skipped; the next family is compared again.
     */
    @Override
    public ReturnCode filterKeyValue(Cell v) {
        filterKeyValueAnyWay(v);
        return ReturnCode.INCLUDE;
    }

    public void filterKeyValueAnyWay(Cell v) {
        // after found!
        if (found || passed && CellUtil.matchingFamily(v, passedFamily)) {
            return;
        }

        // The first cell's row is kept so that filterRowCells can emit a placeholder for this row.
        if (row == null) {
            row = CellUtil.cloneRow(v);
        }

        byte[] q = CellUtil.cloneQualifier(v);
        int res = Bytes.compareTo(q, qualifier);
        if (res == 0) {
            found = true;
        } else if (res > 0) {
            passed = true;
            passedFamily = CellUtil.cloneFamily(v);
        }
    }

    @Override
    public void filterRowCells(List<Cell> ignored) throws IOException {
        // Found: the cells are cleared and needFilterRow is set, so filterRow drops the row.
        if (found) {
            ignored.clear();
            needFilterRow = true;
        } else {
            // Fill one cell that contains row data.
            // So if this row was filtered out, we can get the current row in this call back.
            // A first-on-row KeyValue is added only when no cells remain, so the row key still
            // reaches the caller. The region scanner also calls this with no cells once it reaches
            // the stop row, when no row has been seen since reset.
            if (row != null && ignored.isEmpty()) {
                ignored.add(KeyValue.createFirstOnRow(row));
            }
        }
    }

    @Override
    public boolean hasFilterRow() {
        return true;
    }

    @Override
    public boolean filterRow() {
        return needFilterRow;
    }

    @Override
    public byte[] toByteArray() {
        HyperbaseProtos.ColumnIsNullFilter.Builder builder = HyperbaseProtos.ColumnIsNullFilter
                .newBuilder();
        // wrap does not copy, so the qualifier array must not change before the message is
        // written.
        builder.setQualifier(HBaseZeroCopyByteString.wrap(this.qualifier));
        return builder.build().toByteArray();
    }

    public static ColumnIsNullFilter parseFrom(final byte[] pbBytes) throws DeserializationException {
        try {
            HyperbaseProtos.ColumnIsNullFilter filter = HyperbaseProtos.ColumnIsNullFilter.parseFrom(pbBytes);

            byte[] qualifier = filter.getQualifier().toByteArray();
            return new ColumnIsNullFilter(qualifier);
        } catch (InvalidProtocolBufferException e) {
            throw new DeserializationException(e);
        }
    }

}
