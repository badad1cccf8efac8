package org.apache.hadoop.hbase.client;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;

/**
 * Opens BufferedMutatorImpl, whose constructor and buffer size are package-private, to subclasses
 * in other packages.
 */
@InterfaceAudience.Private
public class BufferedMutatorImplBase extends BufferedMutatorImpl {
  protected BufferedMutatorImplBase(ClusterConnection conn,
      RpcRetryingCallerFactory rpcCallerFactory, RpcControllerFactory rpcFactory,
      BufferedMutatorParams params) {
    super(conn, rpcCallerFactory, rpcFactory, params);
  }

  /**
   * Heap size of the mutations waiting in the buffer.
   */
  protected long getCurrentWriteBufferSize() {
    return currentWriteBufferSize.get();
  }
}
