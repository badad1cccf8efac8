/*
 * Encodes a row of primitive values as one byte array and decodes it back, either whole or one
 * field at a time. The list of (type, cut length) pairs sets the layout. A front area holds, in
 * list order, each fixed-width encoding and the first cut-length bytes of each variable-width
 * encoding, zero-padded. An external area follows it, holding for each variable-width field in
 * order a 4-byte total length plus any bytes past the cut. Every front slot has a known size, so
 * decode and getRawBytes first compute slot sizes and then walk the external area in step with the
 * fields.
 */
package org.apache.hadoop.hyperbase.datatype;

import java.util.List;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class StructHDataType extends BaseHDataType<Object[]> {
    /**
     * Field order and each cut length define the byte layout; the Integer is read only for
     * variable-width types.
     */
    private List<Pair<PrimaryDataType, Integer>> dataTypes;

    public StructHDataType(List<Pair<PrimaryDataType, Integer>> dataTypes) throws TypeException {
        this.dataTypes = dataTypes;
        check();
    }

    /**
     * Rejects a variable-width entry whose cut length is zero, negative or exactly 1; fixed-width
     * entries ignore the cut length, so any value passes for them.
     */
    private void check() throws TypeException{
        for(int i = 0; i < dataTypes.size(); i++){
            Pair<PrimaryDataType, Integer> p = dataTypes.get(i);
            if (!p.getFirst().isFixedWidth() && p.getSecond() > 0 && p.getSecond() <= 1) {
                throw new TypeException("The segment length must be larger than 1");
            } else if (!p.getFirst().isFixedWidth() && p.getSecond() <= 0) {
                throw new TypeException("must specify cutLength for not fixed width type");
            }
        }
    }

    @Override
    public DataType getDataType() {
        return DataType.STRUCT;
    }

    @Override
    public int getEncodeLength(Object[] value) {
        // A variable-width field must be encoded and cut to learn its tail size, e.g. cut 4 on a
        // 6-byte encoding adds 4 + (4 + 2) = 10.
        int encodeLength = 0;
        int length = null == value ? 0 : value.length;
        for(int i = 0; i < dataTypes.size(); i++){
            PrimaryDataType type = dataTypes.get(i).getFirst();
            Object o = null;
            if (i < length) {
                o = value[i];
            }
            if (type.isFixedWidth()) {
                encodeLength += type.getEncodeLength(null);
            } else {
                int cutLength = dataTypes.get(i).getSecond();
                byte[] encoded = dataTypes.get(i).getFirst().encode(o);
                Pair<byte[], byte[]> p = cut(encoded, cutLength);
                encodeLength += p.getFirst().length;
                encodeLength += p.getSecond().length;
            }
        }
        return encodeLength;
    }

    @Override
    public boolean isFixedWidth() {
        for(Pair<PrimaryDataType, Integer> p : dataTypes){
            if(!p.getFirst().isFixedWidth())return false;
        }
        return true;
    }

    @Override
    public byte[] encode(Object[] values) {
        // A null array encodes every field as null; a shorter array is rejected, while extra
        // trailing elements are ignored.
        if(null == values){values = new Object[dataTypes.size()];}
        else if(values.length<dataTypes.size()){
            throw new IllegalArgumentException("Can not encode "+values+" to "+dataTypes);
        }
        // bs gathers the front area and external the tail parts; joining them only at the end
        // keeps every front slot ahead of all external data.
        byte[] bs = new byte[0];
        byte[] external = new byte[0];
        int length = null == values ? 0 : values.length;
        for(int i = 0; i < dataTypes.size(); i++){
            Pair<PrimaryDataType, Integer> p = dataTypes.get(i);
            PrimaryDataType type = p.getFirst();
            Object o = null;
            if (i < length) {
                o = values[i];
            }
            if(!type.isFixedWidth()){
                byte[] encoded = type.encode(o);
                Pair<byte[], byte[]> parts = cut(encoded, p.getSecond());
                bs = Bytes.add(bs, parts.getFirst());
                external = Bytes.add(external, parts.getSecond());
            }else{
                bs = Bytes.add(bs, type.encode(o));
            }
        }
        return Bytes.add(bs, external);
    }

    /**
     * Builds only the front area, without the 4-byte lengths or overflow bytes, so the size is
     * constant but bytes past each cut and the true lengths are dropped; missing entries encode as
     * null.
     */
    public byte[] encodeFixedLength(Object[] values){
        byte[] bs = new byte[0];
        int length = null == values ? 0 : values.length;
        for(int i = 0; i < dataTypes.size(); i++){
            Pair<PrimaryDataType, Integer> p = dataTypes.get(i);
            PrimaryDataType type = p.getFirst();
            Object o = null;
            if (i < length) {
                o = values[i];
            }
            if(!type.isFixedWidth()){
                bs = Bytes.add(bs, cut(type.encode(o), p.getSecond()).getFirst());
            }else{
                bs = Bytes.add(bs, type.encode(o));
            }
        }
        return bs;
    }

    @Override
    public Object[] decode(byte[] value, int offset) throws DataMayCorruptException {
        // The first pass sizes each front slot, with a variable field's slot being its cut length;
        // the external area starts right after their total.
        int totalFixedLength = 0;
        int[] lengths = new int[dataTypes.size()];
        for(int i = 0; i < dataTypes.size(); i++){
            Pair<PrimaryDataType, Integer> p = dataTypes.get(i);
            lengths[i] = p.getFirst().isFixedWidth() ? p.getFirst().encode(null).length : p.getSecond();
            totalFixedLength += lengths[i];
        }

        int externalOffset = offset + totalFixedLength;
        Object[] results = new Object[dataTypes.size()];
        for(int i = 0; i<dataTypes.size(); i++){
            Pair<PrimaryDataType, Integer> p = dataTypes.get(i);
            PrimaryDataType dataType = p.getFirst();
            if(dataType.isFixedWidth()){
                results[i] = dataType.decode(value, offset);
            }else {
                // Cut 4 example: a 6-byte value stored as prefix plus length 6 and 2 tail bytes is
                // joined back to 6 bytes; a 3-byte value stored as 3 bytes, one zero pad and
                // length 3 is trimmed to 3 bytes.
                byte[] before = Bytes.copy(value, offset, lengths[i]);
                int length = Bytes.toInt(value, externalOffset);

                // Step past this field's length and overflow, since external parts follow field
                // order.
                externalOffset += 4;
                byte[] after = Bytes.copy(value, externalOffset, Math.max(length - lengths[i], 0));
                externalOffset += Math.max(length - lengths[i], 0);
                if(length >= lengths[i]) results[i] = dataType.decode(Bytes.add(before, after));
                else {
                    results[i] = dataType.decode(Bytes.copy(before, 0, length));
                }
            }
            offset += lengths[i];
        }

        return results;
    }

    /**
     * Returns one field's undecoded bytes, rebuilt from prefix and overflow as in decode, by
     * walking the same two offsets and only stepping past earlier fields.
     */
    public byte[] getRawBytes(byte[] bs, int start, int index) throws DataMayCorruptException {
        // A negative index matches no field in the loop, so null is returned.
        if(index>=dataTypes.size()){
            throw new DataMayCorruptException("offset is larger that type list size");
        }
        int totalFixedLength = 0;
        int[] lengths = new int[dataTypes.size()];
        for(int i = 0; i< dataTypes.size(); i++){
            Pair<PrimaryDataType, Integer> p = dataTypes.get(i);
            lengths[i] = p.getFirst().isFixedWidth() ? p.getFirst().encode(null).length : p.getSecond();
            totalFixedLength += lengths[i];
        }

        int offset = start;
        int externalOffset = totalFixedLength + start;

        for(int i = 0; i< dataTypes.size(); i++){
            Pair<PrimaryDataType, Integer> p = dataTypes.get(i);
            PrimaryDataType dataType = p.getFirst();
            if(i == index) {
                if(dataType.isFixedWidth()){
                    return Bytes.copy(bs, offset, dataType.encode(null).length);
                }else{
                    byte[] before = Bytes.copy(bs, offset, lengths[i]);
                    int length = Bytes.toInt(bs, externalOffset);

                    if(length <= lengths[i])return Bytes.copy(before, 0, length);
                    else
                        return Bytes.add(before, Bytes.copy(bs, externalOffset+4, length - lengths[i]));
                }
            }else {
                offset += lengths[i];
                if(!dataType.isFixedWidth()){
                    // Skip this field's external part: the 4-byte length plus whatever of that
                    // length lies beyond the cut.
                    externalOffset += 4+Math.max(Bytes.toInt(bs, externalOffset)-lengths[i], 0);
                }
            }
        }
        return null;
    }

    /**
     * Types and cut lengths go into two parallel repeated lists, so position i in each belongs to
     * the same field.
     */
    public HyperbaseProtos.StructHDataType toPb(){
        HyperbaseProtos.StructHDataType.Builder builder = HyperbaseProtos.StructHDataType.newBuilder();
        for(Pair<PrimaryDataType, Integer> p : this.dataTypes){
            builder.addTypes(p.getFirst().toPb());
            builder.addCutLength(p.getSecond());
        }
        return builder.build();
    }

    //把x的首部的n位分割出来，如果n不够，则以0填充
    private Pair<byte[], byte[]> cut(byte[] x, int n){
        // The second part always begins with the full length of x as a 4-byte int, followed by the
        // bytes past n only when x is longer than n.
        byte[] prefix = new byte[n];
        if(x.length>n) {
            for (int i = 0; i < n; i++) {
                prefix[i] = x[i];
            }
            return new Pair<byte[], byte[]>(prefix, Bytes.add(Bytes.toBytes(x.length), Bytes.copy(x, n, x.length - n)));
        }else{
            for(int i = 0; i<x.length; i++){
                prefix[i] = x[i];
            }
            return new Pair<byte[], byte[]>(prefix, Bytes.toBytes(x.length));
        }
    }

    /**
     * Returns the held list itself, so changes to it alter the layout without passing check again.
     */
    public List<Pair<PrimaryDataType, Integer>> getDataTypes() {
        return dataTypes;
    }
}
