/*
 * Selects rows whose key bytes, at each of several fixed offsets, fall between a per-range start
 * and stop, and steers the scan past rows that fail with seek hints. The constructor sorts and
 * validates the ranges, then builds templateBytes and maxBytes, the lower and upper bounds that
 * satisfies, getNextRowkey and isOverlapped compare against. For each row, filterRowKey must run
 * first: it stores a return code that filterKeyValue and filterRow then replay. When that code is
 * SEEK_NEXT_USING_HINT, getNextKeyHint computes the key to seek to. Protobuf parsing rebuilds the
 * filter through the constructor, so a parsed filter passes the same checks.
 */
package org.apache.hadoop.hbase.filter;

import com.google.protobuf.HBaseZeroCopyByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

/**
 * Matches row keys whose bytes in each configured range lie between the
 * range's start and stop bytes.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class FusionRowFilter extends FilterBase {
  /**
   * Kept sorted by offset and free of overlaps once the constructor returns; the sort reorders the
   * caller's list in place.
   */
  private List<BytesRange> ranges;
  
  /**
   * Holds each range's start bytes at its offset and zero in the gaps, so no matching key sorts
   * below it.
   */
  private byte[] templateBytes;
  /**
   * Same length as templateBytes, with each range's stop bytes and 0xFF in the gaps; no matching
   * key has a prefix above it.
   */
  private byte[] maxBytes;
  
  /**
   * Set only when satisfies reports NO_NEXT and never cleared here, so filterAllRemaining ends the
   * scan from then on.
   */
  private boolean done = false;
  /**
   * Decision for the current row, written by filterRowKey and read by filterKeyValue and
   * filterRow; null until filterRowKey first runs.
   */
  private ReturnCode currentReturnCode;
  /**
   * Counts hint requests; only toString reads it.
   */
  private int nextKeyHintUse = 0;
  
  public FusionRowFilter() {
  }
  
  public FusionRowFilter(List<BytesRange> ranges) throws IOException {
    this.ranges = ranges;
    sortAndCheck();
    initBytes();
  }
  
  private void sortAndCheck() throws IOException {
    if (ranges == null || ranges.isEmpty()) {
      throw new IOException("No range is specified");
    }
    //sort
    Collections.sort(ranges, new Comparator<BytesRange>() {
      @Override
      public int compare(BytesRange range1, BytesRange range2) {
        return range1.offset - range2.offset;
      }
    });
    //check over lap
    int lastEnd = -1;
    // lastEnd is the end of the previous range, and a range may start exactly there: {offset 0,
    // length 2} then {offset 2, length 1} pass, while {offset 0, length 2} then {offset 1, length
    // 1} throws.
    for (int i = 0; i < ranges.size(); i++) {
      BytesRange r = ranges.get(i);
      if (!r.isValid()) {
        throw new IOException(r.toString() + "is invalid");
      }
      // The long cast keeps offset + length from wrapping to a negative int before the limit
      // check.
      if ((long) r.offset + r.length > HConstants.MAX_ROW_LENGTH) {
        throw new IOException(r.toString() + " exceeds max row length " +
            HConstants.MAX_ROW_LENGTH);
      }
      if (r.offset < lastEnd) {
        throw new IOException("Overlap range:" + ranges.get(i - 1).toString() +
            "\n              " + r.toString());
      }
      lastEnd = r.offset + r.length;
    }
  }
  
  private void initBytes() {
    // The ranges are sorted, so the last one sets the key length; both new arrays start zeroed.
    BytesRange last = ranges.get(ranges.size() - 1);
    int length = last.offset + last.length;
    // Example: ranges {offset 1, start {10}, stop {20}} and {offset 3, start {01}, stop {02}} give
    // templateBytes {00,10,00,01} and maxBytes {FF,20,FF,02}.
    templateBytes = new byte[length];
    maxBytes = new byte[length];
    int pos = 0;
    for (BytesRange r : ranges) {
      // The gap before this range gets 0xFF in maxBytes only; templateBytes keeps zero there.
      for (int i = pos; i < r.offset; i++) {
        maxBytes[i] = (byte) 0xFF;
      }
      System.arraycopy(r.start, 0, templateBytes, r.offset, r.length);
      System.arraycopy(r.stop, 0, maxBytes, r.offset, r.length);
      pos = r.offset + r.length;
    }
  }
  
  @Override
  public boolean filterAllRemaining() {
    return done;
  }
  
  /**
   * This always returns false, so the row is never dropped here; the outcome travels through
   * currentReturnCode instead.
   */
  @Override
  public boolean filterRowKey(byte[] buffer, int offset, int length) {
    FuzzyRowFilter.SatisfiesCode bestOption = satisfies(buffer, offset, length);
    if (bestOption == FuzzyRowFilter.SatisfiesCode.YES) {
      currentReturnCode = ReturnCode.INCLUDE;
      return false;
    }
    if (bestOption == FuzzyRowFilter.SatisfiesCode.NEXT_EXISTS) {
      currentReturnCode = ReturnCode.SEEK_NEXT_USING_HINT;
    } else {
      // NO_NEXT means the row already sorts above maxBytes, so no later row can match.
      done = true;
      currentReturnCode = ReturnCode.NEXT_ROW;
    }
    return false;
  }
  
  @Override
  public ReturnCode filterKeyValue(Cell kv) {
    // Replays the code chosen in filterRowKey for every cell of the row.
    return currentReturnCode;
  }
  
  @Override
  public boolean filterRow() {
    // Drops the row unless filterRowKey chose INCLUDE.
    return (currentReturnCode != ReturnCode.INCLUDE &&
        currentReturnCode != ReturnCode.INCLUDE_AND_NEXT_COL);
  }
  
  @Override
  public KeyValue getNextKeyHint(KeyValue currentKV) {
    nextKeyHintUse++;
    byte[] buffer = currentKV.getRowArray();
    int rowOffset = currentKV.getRowOffset();
    int rowLength = currentKV.getRowLength();
    byte[] nextRowkey = getNextRowkey(buffer, rowOffset, rowLength);
    // A null next key means nothing after this row can be reached, so the scanner gets no hint.
    if (nextRowkey == null) {
      return null;
    }
    return KeyValue.createFirstOnRow(nextRowkey);
  }
  
  /**
   * @param row - byte array to check
   * @param offset - offset to start checking from
   * @param length - length to check
   * @return SatisfiesCode
   */
  public FuzzyRowFilter.SatisfiesCode satisfies(byte[] row, int offset, int length) {
    if (row == null) {
      return FuzzyRowFilter.SatisfiesCode.YES;
    }
    
    boolean included = true;
    // A key shorter than templateBytes cannot hold every range slice, so it never matches.
    if (length < templateBytes.length) {
      included = false;
    } else {
      for (int i = 0; i < ranges.size(); i++) {
        BytesRange range = ranges.get(i);
        // Both ends of each range are inclusive under unsigned byte order, and the first slice
        // outside [start, stop] rejects the row.
        if (Bytes.compareTo(row, offset + range.offset, range.length, range.start, 0,
            range.length) < 0
            ||
            Bytes
                .compareTo(row, offset + range.offset, range.length, range.stop, 0, range.length) > 0) {
          included = false;
          break;
        }
      }
    }
    if (included) {
      return FuzzyRowFilter.SatisfiesCode.YES;
    }
    
    // The row is compared as a whole against maxBytes; a non-matching row at or below it may still
    // have matching keys after it.
    if (Bytes.compareTo(row, offset, length, maxBytes, 0, maxBytes.length) > 0) {
      return FuzzyRowFilter.SatisfiesCode.NO_NEXT;
    } else {
      return FuzzyRowFilter.SatisfiesCode.NEXT_EXISTS;
    }
  }
  
  /**
   * Builds the seek target after row by acting on the first range, in offset order, whose slice
   * lies outside [start, stop]. It returns null if every slice fits or if the prefix cannot be
   * raised.
   */
  public byte[] getNextRowkey(byte[] row, int offset, int length) {
    // A short key is zero-padded to templateBytes length so every slice can be read; e.g. {03}
    // becomes {03,00}.
    if (length < templateBytes.length) {
      byte[] temp = new byte[templateBytes.length];
      System.arraycopy(row, offset, temp, 0, length);
      row = temp;
      offset = 0;
    }
    
    for (int i = 0; i < ranges.size(); i++) {
      BytesRange range = ranges.get(i);
      // The slice is above stop, so no key with this prefix can match: the prefix before the range
      // is raised by one and everything from the range onward takes the template's bytes. Example
      // with one range at offset 1, start {10}, stop {20}: row {03,25} keeps prefix {03}, raises
      // it to {04}, and returns {04,10}.
      if (Bytes.compareTo(row, offset + range.offset, range.length, range.stop, 0, range.length) > 0) {
        byte[] result = new byte[templateBytes.length];
        System.arraycopy(row, offset, result, 0, range.offset);
        int increasePos = increasePrefix(result, range.offset);
        if (increasePos >= 0) {
          // The carry zeroed every byte after the incremented one, so earlier ranges starting past
          // it are refilled with their start bytes, while a range holding the incremented byte
          // keeps its new value.
          for (int j = i - 1; j >= 0; j--) {
            BytesRange rr = ranges.get(j);
            if (rr.offset > increasePos) {
              System.arraycopy(templateBytes, rr.offset, result, rr.offset, rr.length);
            }
          }
          System.arraycopy(templateBytes, range.offset, result, range.offset, templateBytes.length
              - range.offset);
          return result;
        } else {
          // The carry ran off the front because the prefix was all 0xFF, so no larger key exists
          // and null is returned.
          break;
        }
      } else if (Bytes.compareTo(row, offset + range.offset, range.length, range.start, 0,
          range.length) < 0) {
        // The slice is below start: keeping the row's prefix and filling the rest from
        // templateBytes gives a larger key; e.g. row {03,05} with the range above gives {03,10}.
        byte[] result = Arrays.copyOf(templateBytes, templateBytes.length);
        System.arraycopy(row, offset, result, 0, range.offset);
        return result;
      }
    }
    return null;
  }
  
  /**
   * Adds one to bytes[0..length) read as an unsigned big-endian number: trailing 0xFF bytes roll
   * to zero, the first lower byte is incremented and its index returned. It returns -1 when all
   * bytes were 0xFF or length is 0; e.g. {01,FF} becomes {02,00} and returns 0.
   */
  private int increasePrefix(byte[] bytes, int length) {
    for (int i = length - 1; i >= 0; i--) {
      if ((bytes[i] & 0xFF) < 0xFF) {
        bytes[i]++;
        return i;
      } else {
        bytes[i] = (byte) 0;
      }
    }
    return -1;
  }
  
  /**
   * Returns the internal array itself, so writes to it change matching.
   */
  public byte[] getTemplateBytes() {
    return templateBytes;
  }
  
  public byte[] getMaxBytes() {
    return maxBytes;
  }
  
  @Override
  public String toString() {
    return "FusionRowFilter use next key hint: " +
        nextKeyHintUse + ". BytesRanges: " + ranges.toString();
  }
  
  // create Protos
  public HyperbaseProtos.FusionRowFilter toPb() {
    // Ranges are written in sorted order, and parseFrom sorts and validates them again anyway.
    HyperbaseProtos.FusionRowFilter.Builder builder = HyperbaseProtos.FusionRowFilter.newBuilder();
    for (BytesRange range : ranges) {
      HyperbaseProtos.FusionRowFilter.BytesRange.Builder brBuilder = HyperbaseProtos.FusionRowFilter.BytesRange.newBuilder();
      brBuilder.setOffset(range.offset);
      brBuilder.setLength(range.length);
      brBuilder.setStart(HBaseZeroCopyByteString.wrap(range.start));
      brBuilder.setStop(HBaseZeroCopyByteString.wrap(range.stop));
      builder.addRange(brBuilder);
    }
    return builder.build();
  }
  
  @Override
  public byte[] toByteArray() {
    return toPb().toByteArray();
  }
  
  // Create java obj
  public static FusionRowFilter parseFrom(HyperbaseProtos.FusionRowFilter pb)
      throws DeserializationException {
    int count = pb.getRangeCount();
    List<BytesRange> ranges = new ArrayList<BytesRange>(count);
    for (int i = 0; i < count; i++) {
      HyperbaseProtos.FusionRowFilter.BytesRange range = pb.getRange(i);
      ranges.add(new BytesRange(range));
    }
    // Going through the constructor re-runs sorting and validation, and its IOException is
    // rethrown as DeserializationException.
    try {
      return new FusionRowFilter(ranges);
    } catch (IOException e) {
      throw new DeserializationException(e);
    }
  }
  
  public static FusionRowFilter parseFrom(final byte[] pbBytes)
      throws DeserializationException {
    HyperbaseProtos.FusionRowFilter proto = null;
    try {
      proto = HyperbaseProtos.FusionRowFilter.parseFrom(pbBytes);
    } catch (InvalidProtocolBufferException e) {
      throw new DeserializationException(e);
    }
    return parseFrom(proto);
  }
  
  //
  // Inner Helper class
  //
  @InterfaceAudience.Public
  @InterfaceStability.Stable
  public static class BytesRange implements Writable {
    /**
     * Position and size of the key slice; start and stop must each be exactly length bytes, as
     * isValid checks.
     */
    int offset;
    int length;
    byte[] start;
    byte[] stop;
    
    public BytesRange() {
    }
    
    public BytesRange(int offset, int length, byte[] start, byte[] stop) {
      this.offset = offset;
      this.length = length;
      this.start = start;
      this.stop = stop;
    }
    
    public BytesRange(HyperbaseProtos.FusionRowFilter.BytesRange range) {
      this.offset = range.getOffset();
      this.length = range.getLength();
      this.start = range.getStart().toByteArray();
      this.stop = range.getStop().toByteArray();
    }
    
    public int getOffset() {
      return offset;
    }
    
    public int getLength() {
      return length;
    }
    
    public byte[] getStart() {
      return start;
    }
    
    public byte[] getStop() {
      return stop;
    }
    
    public boolean isValid() {
      return offset >= 0 && length > 0 && start.length == length && stop.length == length;
    }
    
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("BytesRange offset:").append(this.offset).append(' ');
      sb.append("length:").append(this.length).append(' ');
      sb.append("start bytes:");
      writeBytes(sb, this.start);
      sb.append(".");
      sb.append("stop bytes:");
      writeBytes(sb, this.stop);
      return sb.toString();
    }
    
    private void writeBytes(StringBuilder sb, byte[] bs) {
      for (byte b : bs) {
        // Bytes print as signed decimals, so 0xFF shows as -1.
        sb.append(b + " ");
      }
    }
    
    // write and read

    @Override
    public void write(DataOutput out) throws IOException {
      // The field order here must match readFields.
      out.writeInt(offset);
      out.writeInt(length);
      Bytes.writeByteArray(out, start);
      Bytes.writeByteArray(out, stop);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      this.offset = in.readInt();
      this.length = in.readInt();
      this.start = Bytes.readByteArray(in);
      this.stop = Bytes.readByteArray(in);
    }
  }
  
  public List<BytesRange> getRanges() {
    return ranges;
  }
  
  /**
   * A true result means no row in [startRow, stopRow) can match, and FusionRowGroupFilter then
   * leaves this filter out when serializing; an empty array marks an open bound.
   */
  public boolean isOverlapped(byte[] startRow, byte[] stopRow) {
    if (ranges.isEmpty()) {
      return true;
    }
    // With both bounds open every row is in range, so the filter is kept.
    if (startRow.length == 0 && stopRow.length == 0) {
      return false;
    }
    // The bound checks below run only when the first range starts at offset 0; otherwise the
    // filter is kept.
    if (ranges.get(0).getOffset() != 0) {
      return false;
    }
    
    if (startRow.length == 0) {
      // The stop row is exclusive and templateBytes is the smallest row that can match, so the
      // whole stop row is compared. Example: stopRow {03} against template {05,...} gives true,
      // and stopRow {05,...,01} against template {05,...} gives false.
      return Bytes.compareTo(stopRow, templateBytes) <= 0;
    } else if (stopRow.length == 0) {
      // Only the common prefix is compared; e.g. maxBytes {05,FF} with startRow {06} gives true,
      // while startRow {05} gives false.
      int length = Math.min(startRow.length, maxBytes.length);
      return Bytes.compareTo(startRow, 0, length, maxBytes, 0, length) > 0;
    } else {
      int length = Math.min(startRow.length, maxBytes.length);
      
      // Either test alone rules out every matching row.
      if (Bytes.compareTo(stopRow, templateBytes) <= 0) {
        return true;
      }
      
      if (Bytes.compareTo(startRow, 0, length, maxBytes, 0, length) > 0) {
        return true;
      }
      return false;
    }
    
  }
}
