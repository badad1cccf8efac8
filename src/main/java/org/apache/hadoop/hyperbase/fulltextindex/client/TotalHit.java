/*
 * Lets a scanner report how many hits its search matched.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

public interface TotalHit {
  public abstract long getTotalHitSize();
}
