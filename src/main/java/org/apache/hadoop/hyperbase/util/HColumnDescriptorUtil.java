/*
 * Stores per-column-family settings as key/value entries on an HColumnDescriptor and reads them
 * back: two boolean flags, a serialized secondary index, a reader class name, a replication count
 * and a memstore flush size. Each setter writes one key, and its paired getter reads that key.
 * Most getters fall back to a default when the key is absent, and several also fall back when the
 * stored value cannot be parsed. The descriptor is the only shared state, so a getter sees a value
 * only after the matching setter has run on that same descriptor.
 */
package org.apache.hadoop.hyperbase.util;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;

public class HColumnDescriptorUtil {
  public final static byte[] FILL_FAMILY_READ_WRITE_DEFAULT = Bytes
      .toBytes("FILL_FAMILY_READ_WRITE_DEFAULT");
  public final static byte[] SPLIT_FAMILY = Bytes.toBytes("SPLIT_FAMILY");
  public final static byte[] HALF_HFILE_READER_PARSE_CLASS_KEY = Bytes
      .toBytes("HALF_HFILE_READER_PARSE_CLASS_KEY");
  
  public static void setFillFamilyReadWriteDefault(HColumnDescriptor columnDescriptor,
      boolean fill) {
    // Written as a single byte, which is the form Bytes.toBoolean in isFillFamilyReadWrite
    // decodes.
    columnDescriptor.setValue(FILL_FAMILY_READ_WRITE_DEFAULT, Bytes.toBytes(fill));
  }

  public static boolean isFillFamilyReadWrite(HColumnDescriptor columnDescriptor) {
    // A null descriptor is treated as enabled, the same as a descriptor without the key.
    if (null == columnDescriptor) {
      return true;
    }
    byte[] fill = columnDescriptor.getValue(FILL_FAMILY_READ_WRITE_DEFAULT);
    // An absent key means enabled. A value that is not exactly one byte makes Bytes.toBoolean
    // throw, and that exception is not caught here.
    return null == fill ? true : Bytes.toBoolean(fill);
  }

  public static void setHalfHFileReaderParseClassKey(HColumnDescriptor columnDescriptor,
      SecondaryIndex secondaryIndex) throws TypeException {
    // The index is stored as protobuf bytes. If toPb throws TypeException, nothing is written.
    columnDescriptor.setValue(HALF_HFILE_READER_PARSE_CLASS_KEY, secondaryIndex.toPb()
        .toByteArray());
  }

  public static SecondaryIndex getHalfHFileReaderParseClassKey(HColumnDescriptor columnDescriptor) {
    byte[] value = columnDescriptor.getValue(HALF_HFILE_READER_PARSE_CLASS_KEY);
    if (null != value) {
      try {
        return SecondaryIndexUtil.constructSecondaryIndexFromPb(HyperbaseProtos.SecondaryIndex
            .parseFrom(value));
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  /**
   * A local index or LOB family carries the half-HFile parse class of its index.
   */
  public static boolean isLocalIndexFamily(HColumnDescriptor columnDescriptor) {
    return columnDescriptor.getValue(HALF_HFILE_READER_PARSE_CLASS_KEY) != null;
  }

  public static void setSplitFamily(HColumnDescriptor columnDescriptor, boolean split) {
    // Written as the text "true" or "false", not as one byte. In isSplitFamily, Bytes.toBoolean
    // rejects these 4 or 5 bytes, and the text fallback decodes them instead.
    columnDescriptor.setValue(SPLIT_FAMILY, Bytes.toBytes(split + ""));
  }

  public static boolean isSplitFamily(HColumnDescriptor columnDescriptor) {
    byte[] value = columnDescriptor.getValue(SPLIT_FAMILY);
    if (null != value) {
      try {
        return Bytes.toBoolean(value);
      } catch (Exception e) {
        // Boolean.valueOf returns true only for "true" in any letter case; any other text reads as
        // false.
        return Boolean.valueOf(Bytes.toString(value));
      }
    }
    return true; // default true
  }

  public static void setHalfHFileReaderClassKey(HColumnDescriptor columnDescriptor, String value) {
    // Uses a plain string key rather than one of the byte-array constants above.
    columnDescriptor.setValue("hbase.half.hfile.reader.class", value);
  }

  public static void setHalfHFileReaderClassKey(HColumnDescriptor columnDescriptor) {
    setHalfHFileReaderClassKey(columnDescriptor,
        "org.apache.hadoop.hbase.io.LocalIndexSplitHalfStoreFileReader");
  }

  public static String getHalfHFileReaderClassKey(HColumnDescriptor columnDescriptor) {
    return columnDescriptor.getValue("hbase.half.hfile.reader.class");
  }

  public static void setSpecialColumnReplication(HColumnDescriptor columnReplication,
      int hdfsReplica) {
    columnReplication.setValue("special.column.replication",
      String.valueOf(hdfsReplica));
  }

  public static int getSpecialColumnReplication(HColumnDescriptor columnDescriptor,
      int defaultRep) {
    String value = columnDescriptor.getValue("special.column.replication");
    if (null != value) {
      try {
        // A value of "2" gives 2. Non-numeric text such as "abc" is ignored, and the given default
        // is returned.
        defaultRep = Integer.parseInt(value);
      } catch (Exception e) {
      }
    }
    return defaultRep;
  }

  public static int getSpecialColumnReplication(HColumnDescriptor columnDescriptor) {
    // Returns 3 when the key is absent or unparsable.
    return getSpecialColumnReplication(columnDescriptor, 3);
  }
  
  public static void setHRegionMemstoreSpecialColumnFamilyFlushSizeKey(HColumnDescriptor columnFamily,
      int flushSize) {
    // Stored as decimal text under the bare key "flushsize".
    columnFamily.setValue("flushsize", String.valueOf(flushSize));
  }
  
  public static int getHRegionMemstoreSpecialColumnFamilyFlushSizeKey(HColumnDescriptor columnDescriptor,
      int defaultFlushSize) {
    String value = columnDescriptor
        .getValue("flushsize");
    if (null != value) {
      try {
        defaultFlushSize = Integer.parseInt(value);
      } catch (Exception e) {
      }
    }
    return defaultFlushSize;
  }
  
  public static int getHRegionMemstoreSpecialColumnFamilyFlushSizeKey(HColumnDescriptor columnDescriptor) {
    // 16777216 is 16 × 1024 × 1024, so an unset or unparsable flush size reads as 16 MiB.
    return getHRegionMemstoreSpecialColumnFamilyFlushSizeKey(columnDescriptor, 
      16777216);
  }
  
}
