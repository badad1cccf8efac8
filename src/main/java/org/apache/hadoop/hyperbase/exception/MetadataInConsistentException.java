/*
 * Checked exception that carries either a message or a wrapped underlying exception.
 */
package org.apache.hadoop.hyperbase.exception;

public class MetadataInConsistentException extends Exception {
	public MetadataInConsistentException(String msg) {
		super(msg);
	} 
	public MetadataInConsistentException(Exception e) {
		super(e);
	}
}
