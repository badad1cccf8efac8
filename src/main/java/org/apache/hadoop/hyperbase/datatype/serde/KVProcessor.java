/*
 * Decodes HBase cells into typed Java values using table metadata and serves them back by family
 * and qualifier. put clones each cell's family, qualifier and value and decodes the value with
 * SchemaUtil.getValues. It stores the result in a two-level map and records the column pair in
 * arrival order. builderHKeyValue hands out one shared instance per metadata object, so puts from
 * different callers land in the same maps. Struct values are stored as Object arrays and read
 * element by element through StructDataIterator.
 */
package org.apache.hadoop.hyperbase.datatype.serde;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.datatype.DataMayCorruptException;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.util.SchemaUtil;

public class KVProcessor {
	// <family, <qualifier, value>>
	private TreeMap<byte[], Map<byte[], Object>> values;
	private List<Pair<byte[], byte[]>> filedsList;
	private static HyperbaseMetadata metadata;
	private static KVProcessor kvp=null;
	
	private KVProcessor(HyperbaseMetadata hmetadata) {
		this.metadata = hmetadata;
		// BYTES_COMPARATOR makes both map levels compare byte-array keys by content, so a freshly
		// cloned family or qualifier finds the entry stored under an earlier clone.
		this.values = new TreeMap<byte[], Map<byte[], Object>>(Bytes.BYTES_COMPARATOR);
		this.filedsList=new ArrayList<Pair<byte[], byte[]>>();
	}
	
	/**
	 * Returns one shared instance while the metadata stays the same, and values accumulate across
	 * its callers. Other metadata starts a new instance.
	 */
	public static synchronized KVProcessor builderHKeyValue(HyperbaseMetadata hmetadata) {
		// Metadata is compared by reference, so a distinct but equal metadata object also replaces
		// the instance and discards everything accumulated so far.
		if(kvp==null || metadata != hmetadata){
			kvp=new KVProcessor(hmetadata);
		}
		return kvp;
	}
	
	public KVProcessor put(Cell[] cells) throws IOException {
		for (Cell c : cells) {
			byte[] family=CellUtil.cloneFamily(c);
			byte[] qualifier = CellUtil.cloneQualifier(c);
			// The list keeps every pair in arrival order, including repeats. The map below keeps
			// only the latest decoded value for each pair.
			Pair pair=new Pair(family,qualifier);
			filedsList.add(pair);
			Map<byte[], Object> map = values.get(family);
			if (map == null) {
				map = new TreeMap<byte[], Object>(Bytes.BYTES_COMPARATOR);
				values.put(family, map);
			}
			map.put(qualifier, SchemaUtil.getValues(this.metadata, family, qualifier, CellUtil.cloneValue(c)));
		}
		return this;
	}
	
	public KVProcessor put(Cell c) throws IOException {
		put(new Cell[]{c});
		return this;
	}
	
    /**
     * The typed getters cast the stored decoded object. Asking for a type other than the one
     * decoded throws ClassCastException. A family never put makes values.get return null, so the
     * call throws NullPointerException.
     */
    public String getString(byte[] family, byte[] qualifier) {
    	return (String) this.values.get(family).get(qualifier);
    }
    
    public Long getLong(byte[] family, byte[] qualifier) {
    	return (Long) this.values.get(family).get(qualifier);
    }
    
    public Float getFloat(byte[] family, byte[] qualifier) {
    	return (Float) this.values.get(family).get(qualifier);
    }
    
    public Double getDouble(byte[] family, byte[] qualifier) {
    	return (Double) this.values.get(family).get(qualifier);
    }
    
    public Byte getByte(byte[] family, byte[] qualifier) {
    	return (Byte) this.values.get(family).get(qualifier);
    }
    
    public byte[] getBytes(byte[] family, byte[] qualifier) {
    	return (byte[]) this.values.get(family).get(qualifier);
    }
    
    public Boolean getBoolean(byte[] family, byte[] qualifier) {
    	return (Boolean) this.values.get(family).get(qualifier);
    }
    
    public Object getObject(byte[] family, byte[] qualifier) {
    	return this.values.get(family).get(qualifier);
    }
    
    public StructDataIterator getStruct(byte[] family, byte[] qualifier) throws DataMayCorruptException {
    	Object[] objects = (Object[]) this.values.get(family).get(qualifier);
    	return this.structIter(objects);
    }
    
    private StructDataIterator structIter(Object[] objects) {
    	return new StructDataIterator(objects);
    }
    
    @SuppressWarnings("rawtypes")
    public class StructDataIterator implements Iterator {
    	private int pos = 0;
    	private Object currObject;
    	private Object[] objects;
    	private int length;
    	
    	public StructDataIterator(Object[] objects) {
    		this.objects = objects;
    		this.length=objects.length;
    	}
    	
		@Override
		public boolean hasNext() {
			if(pos < objects.length) return true;
			return false;
		}

		@Override
		public StructDataIterator next() {
			if(this.hasNext()) {
				this.currObject = objects[pos++];
			} else {
				throw new NoSuchElementException();
			}
			
			return this;
		}
		
		public String getString() {
			return (String) this.currObject;
		}
		
		public Integer getInteger() {
			return (Integer) this.currObject;
		}
		
		public Long getLong() {
			return (Long) this.currObject;
		}
		
		public Float getFloat() {
			return (Float) this.currObject;
		}
		
		public Double getDouble() {
			return (Double) this.currObject;
		}
		
		public Byte getByte() {
			return (Byte) this.currObject;
		}
		
		public byte[] getBytes() {
			return (byte[]) this.currObject;
		}
		
		public Boolean getBoolean() {
			return (Boolean) this.currObject;
		}
		
		/**
		 * A nested struct is itself an Object array, so it gets its own iterator starting at
		 * position zero.
		 */
		public Iterator getStruct() {
			return structIter((Object[]) this.currObject);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * The length is fixed at construction and is the total element count, whatever the current
		 * position.
		 */
		public int getLength() {
			return length;
		}
    }
    
    @Override
    public String toString() {
    	StringBuilder builder=new StringBuilder();
    	// Values are joined with trailing spaces, families and qualifiers in byte order, with no
    	// column names.
    	for(byte[] f:values.keySet()){
    		Map<byte[], Object> obs=values.get(f);
    		for(byte[] q:obs.keySet()){
    				Object o=obs.get(q);
    				if(o instanceof Byte){
    					builder.append(Byte.toString((((Byte)o).byteValue()))+" ");
    				}else builder.append(o.toString()+" ");
    		}
    	}
    return builder.toString();
    }
    
    public List<Pair<byte[], byte[]>> getFiledsList() {
		return filedsList;
	}
}
