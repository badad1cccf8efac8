/*
 * Filter that returns nothing from a scan. Every row key is rejected, cell handling jumps to the
 * next row, and filterRow drops whatever remains. filterAllRemaining stays false, so the scan
 * still visits every row rather than stopping early.
 */
package org.apache.hadoop.hyperbase.filter;

import java.io.IOException;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.FilterBase;

public class SkipAllFilter extends FilterBase {

	@Override
	public boolean filterRowKey(byte[] buffer, int offset, int length) throws IOException {
		return true;
	}

	@Override
	public boolean filterAllRemaining() throws IOException {
		    return false;
	}

	@Override
	public ReturnCode filterKeyValue(Cell ignored) throws IOException {
		    return ReturnCode.NEXT_ROW;
	}

	@Override
	public boolean filterRow() throws IOException {
		    return true;
	}

	@Override
	public String toString() {
		    return this.getClass().getSimpleName();
	}
	
	@Override
	public byte[] toByteArray() throws IOException {
		    // The filter has no state, so it serializes to an empty array and parseFrom ignores
		    // its input.
		    return new byte[0];
	}

	public static SkipAllFilter parseFrom(final byte [] pbBytes)
	throws DeserializationException {
		return new SkipAllFilter();
	}
}
