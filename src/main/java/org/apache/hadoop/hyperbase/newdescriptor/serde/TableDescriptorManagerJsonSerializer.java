/*
 * Writes a TableDescriptorManager as one JSON object whose fields come from the manager's describe
 * method.
 */
package org.apache.hadoop.hyperbase.newdescriptor.serde;

import java.io.IOException;

import org.apache.hadoop.hyperbase.newdescriptor.TableDescriptorManager;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class TableDescriptorManagerJsonSerializer extends
    JsonSerializer<TableDescriptorManager> {

  @Override
  public void serialize(TableDescriptorManager descriptor, JsonGenerator jgen,
      SerializerProvider provider) throws IOException {
    jgen.writeStartObject();

    // describe writes only fields, so the start and end object calls here frame them.
    descriptor.describe(jgen);

    jgen.writeEndObject();
  }
}
