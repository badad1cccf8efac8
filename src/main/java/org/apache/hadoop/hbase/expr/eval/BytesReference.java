/*
 * Describes a slice of a byte array by offset and length without copying it, and gives the slice
 * equality, hashing and ordering so it can be used as a key or sorted.
 */
package org.apache.hadoop.hbase.expr.eval;

import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;
import org.apache.hadoop.hbase.util.Bytes;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class BytesReference implements Comparable<BytesReference> {
    private final byte[] reference;
    private final int offset;
    private final int length;

    public BytesReference(byte[] reference, int offset, int length) {
        this.reference = reference;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getReference() {
        return reference;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    /**
     * Copies just the length bytes starting at offset into a fresh array; arraycopy throws if the
     * slice runs past the backing array.
     */
    public byte[] toBytes() {
        byte[] res = new byte[length];
        System.arraycopy(reference, offset, res, 0, length);
        return res;
    }

    @Override
    public boolean equals(Object arg) {
        if (arg == null || !(arg instanceof BytesReference)) {
            return false;
        }
        BytesReference other = (BytesReference) arg;
        // Two references are equal when their whole backing arrays hold the same bytes and their
        // offset and length match.
        return Bytes.equals(reference, other.reference)
                && offset == other.offset
                && length == other.length;
    }

    @Override
    public int hashCode() {
        // A null backing array hashes to 1; otherwise only the slice's bytes feed the hash.
        if (reference == null) {
            return 1;
        }
        return Bytes.hashCode(reference, offset, length);
    }

    @Override
    public int compareTo(BytesReference other) {
        // Null backing arrays sort before any non-null one and equal each other; otherwise slices
        // compare as unsigned bytes, with a shorter prefix sorting first.
        if (reference == null) {
            return other.reference == null ? 0 : -1;
        }
        if (other.reference == null) {
            return 1;
        }
        return Bytes.compareTo(reference, offset, length, other.reference, other.offset, other.length);
    }

}
