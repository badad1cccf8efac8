/*
 * Combines several FusionRowFilter instances so that a row passes when any one of them accepts it.
 * Every call is forwarded to each member: filterRowKey lets each record its own decision,
 * filterKeyValue and filterRow merge those decisions, and getNextKeyHint seeks to the nearest
 * hint. Members that have finished are skipped, and the group ends the scan once no member accepts
 * or gives a hint. setStartKey and setStopKey narrow a key range that toByteArray uses to leave
 * out members that cannot match inside it.
 */
package org.apache.hadoop.hbase.filter;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class FusionRowGroupFilter extends FilterBase {
  /**
   * Members are consulted in list order, and the first to return INCLUDE decides filterKeyValue.
   */
  private List<FusionRowFilter> fusionRowFilters;
  
  private boolean done = false;
  /**
   * Both bounds start as the HConstants sentinels and are read only by toByteArray; they are not
   * serialized, so a parsed group has open bounds.
   */
  private byte[] startRow = HConstants.EMPTY_START_ROW;
  private byte[] stopRow = HConstants.EMPTY_END_ROW;
  private int useNextKeyHint = 0;
  
  public FusionRowGroupFilter() {
  }
  
  public FusionRowGroupFilter(List<FusionRowFilter> fusionRowFilters) {
    this.fusionRowFilters = fusionRowFilters;
  }

  @Override
  public boolean filterAllRemaining() {
    return done;
  }
  
  @Override
  public boolean filterRowKey(byte[] buffer, int offset, int length) {
    boolean result = true;
    // Every member must see the key, even after another rejects it, because each stores its own
    // code for filterKeyValue. A FusionRowFilter returns false here, so any non-empty group
    // returns false.
    for (FusionRowFilter fusion : fusionRowFilters) {
      if (!fusion.filterRowKey(buffer, offset, length)){
        result = false;
      }
    }
    return result;
  }
  
  @Override
  public ReturnCode filterKeyValue(Cell kv) {
    boolean hasHint = false;
    for (FusionRowFilter fusion : fusionRowFilters) {
      // Finished members are skipped so that their NEXT_ROW cannot end the scan for the rest.
      if (fusion.filterAllRemaining()) {
        continue;
      }
      ReturnCode code = fusion.filterKeyValue(kv);
      switch (code) {
      // Return immediately if INCLUDE
      case INCLUDE:
        return code;
      case NEXT_ROW:
        break;
      case SEEK_NEXT_USING_HINT:
        hasHint = true;
        break;
      // A FusionRowFilter only produces INCLUDE, SEEK_NEXT_USING_HINT or NEXT_ROW, so any other
      // code is treated as an error.
      default:
        throw new IllegalStateException("Received code is not valid.");
      }
    }
    
    // With no INCLUDE and no hint, every active member returned NEXT_ROW, which a member only does
    // once it is finished, so the group finishes too.
    if (hasHint) {
      return ReturnCode.SEEK_NEXT_USING_HINT;
    } else {
      done = true;
      return ReturnCode.NEXT_ROW;
    }
  }
  
  @Override
  public boolean filterRow() { 
    // The row survives if any member keeps it; finished members still answer from their last code.
    for (FusionRowFilter fusion : fusionRowFilters) {
      if (!fusion.filterRow()) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public KeyValue getNextKeyHint(KeyValue currentKV) {
    useNextKeyHint++;
    KeyValue keyHint = null;
    // The smallest hint is chosen so that no row another member would accept is skipped.
    for (FusionRowFilter fusion : fusionRowFilters) {
      if (fusion.filterAllRemaining()) {
        continue;
      }
      KeyValue curKeyHint = fusion.getNextKeyHint(currentKV);
      // A null hint from any active filter means no hint overall
      if (curKeyHint == null) {
        return null;
      }
      if (keyHint == null) {
        keyHint = curKeyHint;
      } else {
        // Return the keyHint with minimum value;
        if (KeyValue.COMPARATOR.compare(keyHint, curKeyHint) > 0) {
          keyHint = curKeyHint;
        }
      }
    }
    return keyHint;
  }
  
  public List<FusionRowFilter> getFusionRowFilterList() {
    return fusionRowFilters;
  }
  
  /**
   * Keeps the larger of the current and given start, so repeated calls narrow the range; null is
   * ignored.
   */
  public void setStartKey(byte[] startKey) {
    if (null == startKey) {
      return;
    }
    if (startRow == HConstants.EMPTY_START_ROW) {
      startRow = startKey;
    } else {
      startRow = Bytes.compareTo(startRow, startKey) >= 0 ? startRow : startKey;
    }
  }
  
  public void setStopKey(byte[] stopKey) {
    if (null == stopKey) {
      return;
    }
    // Keeps the smaller stop key; the identity check treats only the initial sentinel as unset.
    if (stopRow == HConstants.EMPTY_START_ROW) {
      stopRow = stopKey;
    } else {
      stopRow = Bytes.compareTo(stopRow, stopKey) <= 0 ? stopRow : stopKey;
    }
  }
  
  @Override
  public String toString() {
    return "FusionRowGroupFilter: use next key hint: " + useNextKeyHint + 
        ". FusionRowFilters: " + fusionRowFilters.toString();
  }
  
  public static FusionRowGroupFilter parseFrom(final byte[] pbBytes)
      throws DeserializationException {
    HyperbaseProtos.FusionRowGroupFilter filter = null;
    try {
      filter = HyperbaseProtos.FusionRowGroupFilter.parseFrom(pbBytes);
    } catch (InvalidProtocolBufferException e) {
      e.printStackTrace();
      throw new DeserializationException(e);
    }
    List<FusionRowFilter> fusionRowFilters = new ArrayList<FusionRowFilter>(filter.getFiltersCount());
    List<HyperbaseProtos.FusionRowFilter> filters = filter.getFiltersList();
    for (HyperbaseProtos.FusionRowFilter f : filters) {
      // Each member goes through FusionRowFilter.parseFrom, so its ranges are validated again.
      fusionRowFilters.add(FusionRowFilter.parseFrom(f));
    }
    return new FusionRowGroupFilter(fusionRowFilters);
  }
  
  @Override
  public byte[] toByteArray() {
    HyperbaseProtos.FusionRowGroupFilter.Builder builder = HyperbaseProtos.FusionRowGroupFilter.newBuilder();
    for (FusionRowFilter filter : fusionRowFilters) {
      // Members that report no possible match inside [startRow, stopRow) are left out of the
      // serialized form.
      if (!filter.isOverlapped(startRow, stopRow)) {
        builder.addFilters(filter.toPb());
      }
    }
    return builder.build().toByteArray();
  }
}
