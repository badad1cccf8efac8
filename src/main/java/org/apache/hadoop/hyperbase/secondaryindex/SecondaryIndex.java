/*
 * Contract each secondary index type implements: which mutations to skip, how to derive index Puts
 * and Deletes from a main mutation, how to map an index cell back to a main row, and how to
 * serialize itself to protobuf.
 */
package org.apache.hadoop.hyperbase.secondaryindex;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hyperbase.datatype.TypeException;

/*
 * to be optimized, not friendly api
 */
public interface SecondaryIndex {

  boolean ignoreMutation(Mutation mutation);

  Get genIndexGet(byte[] row, Mutation mutation);

  Delete genIndexDelete(Result result, Mutation m, byte[] familyName) throws IOException;

  Put genIndexPut(Result result, Mutation m, byte[] familyName) throws IOException;

  Put copyAndRemoveDuplicateColumn(Put put) throws IOException;

  boolean mayUpdateOperation(Put put);

  void transformOriginalMutation(Mutation m);

  byte[] parseMainRow(Cell indexKV);

  /**
   * The class name written here is loaded by SecondaryIndexUtil.constructSecondaryIndexFromPb,
   * which needs a public constructor taking HyperbaseProtos.SecondaryIndex.
   */
  HyperbaseProtos.SecondaryIndex toPb() throws TypeException;

  List<IndexedColumn> getIndexedColumnInfos();

  List<Column> getAttachingColumnInfos();

  boolean checkUseAttachingColumns(Scan indexScan, Scan originalScan, byte[] indexFamilyName);

  List<Cell> buildMainResultFromIndexResult(Result indexResult, Scan mainScan, byte[] indexFamilyName);

}
