/*
 * Chains several scanners and returns their rows in list order, moving to the next scanner once
 * the current one returns null. The list is kept as given, not copied. close() closes every
 * scanner in it, read or not.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.Result;

public class CompoundedScanner extends AbstractClientScanner {
  private List<AbstractClientScanner> scanners = null;
  private int current = 0;
  
  public CompoundedScanner(List<AbstractClientScanner> scanners) {
    if (scanners == null) {
      throw new IllegalArgumentException("null pointer");
    }
    
    this.scanners = scanners;
  }
  
  @Override
  public Result next() throws IOException {
    while (current < scanners.size()) {
      AbstractClientScanner currentScanner = scanners.get(current);
      Result result = currentScanner.next();
      if (result != null) {
        return result;
      }
      
      // A scanner that has returned null is not asked again, since current only moves forward.
      current++;
    }
    
    return null;
  }

  @Override
  public void close() {
    for (AbstractClientScanner scanner : scanners) {
      scanner.close();
    }
  }
  
  public List<AbstractClientScanner> getScanners(){
    return this.scanners;
  }

  public boolean renewLease() {
    throw new UnsupportedOperationException();
  }
}
