/*
 * Compares the fulltext (search-index) mapping requested in a JSON descriptor with the table's
 * stored fulltext metadata, records the planned change in the instance fields, and later applies
 * it through HyperbaseAdmin. verifyUpdate must run before update, because update acts only on the
 * fields verifyUpdate sets. Before describing or comparing, the stored mapping is enriched with
 * the live settings of its index, which addSettingsToMapping fetches from the search cluster. A
 * changed index name or search mapping is rejected, so an existing index can only have its
 * settings or its allow-update flag changed in place.
 */
package org.apache.hadoop.hyperbase.newdescriptor;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.fulltextindex.exception.ConfMissingException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;

public class FulltextIndexDescriptor extends Descriptor {

  /**
   * Planned changes that verifyUpdate records and update consumes; null means no change of that
   * kind.
   */
  private Mapping mappingToDelete = null;
  private Mapping mappingToNew = null;
  private Pair<Mapping, Mapping> esMappingToUpdate = null;
  private Mapping zkToUpdate = null;
  private Mapping esSettingToUpdate = null;

  private static final Log LOG = LogFactory
      .getLog(FulltextIndexDescriptor.class);

  public FulltextIndexDescriptor(TableName tableName, Configuration conf) {
    super(tableName, conf, Descriptor.IDENTIFY_FULLTEXT);
  }

  @Override
  public void describe(HyperbaseMetadata metadata, HBaseAdmin hBaseAdmin,
      JsonGenerator jgen) throws IOException {
    // Null metadata is treated the same as a table without a fulltext index.
    Mapping mapping = metadata == null ? null : metadata.getFulltextMetadata();

    // if mapping exists, describe it.
    if (null != mapping) {
      // Merging the cluster's current settings lets the description show the index's settings
      // along with its mapping.
      addSettingsToMapping(mapping);
      mapping.describe(jgen);
    }
  }

  @Override
  public UpdateVerifyResult verifyUpdate(HyperbaseMetadata metadata,
      HBaseAdmin hBaseAdmin, JsonNode node, TableDescriptorManager manager)
      throws IOException {
    Mapping newMapping = null;
    if (null != node) {
      // A missing node means the descriptor asks for no fulltext index, which leads to deletion
      // when one exists.
      newMapping = Mapping.fromJson(node);
    }
    Mapping oldMapping = metadata == null ? null : metadata.getFulltextMetadata();

    if (oldMapping != null) {
      // The stored mapping gets its live settings first, so the settingEquals check below compares
      // the requested settings with those on the cluster.
      addSettingsToMapping(oldMapping);
    }

    // The four cases: neither exists gives no change, only the old one gives delete, only the new
    // one gives create, and both lead to the in-place checks below.
    if (newMapping == null) {
      // delete the fulltext index
      if (oldMapping == null) {
        // do nothing
      } else {
        mappingToDelete = oldMapping;
      }
    } else {
      // new fulltext index
      if (oldMapping == null) {
        mappingToNew = newMapping;
      } else {
        if (!newMapping.getElasticIndexName().equals(
            oldMapping.getElasticIndexName())) {
          // do not allow to update elastic index name
          throw new IOException("Change index name is forbidden, new index name : " + 
            newMapping.getElasticIndexName() + ", old index new : " + oldMapping.getElasticIndexName());
        }

        if (!newMapping.esMappingEquals(oldMapping)) {
          // do not allow to update elastic mapping
          throw new IOException("Update mapping is forbidden, index name: " + 
            oldMapping.getElasticIndexName());
        }

        // A settings change must reach both the cluster and the stored copy, while an allow-update
        // change only touches the stored copy; if both differ, zkToUpdate is simply set twice to
        // the same mapping.
        if (!newMapping.settingEquals(oldMapping)) {
          zkToUpdate = newMapping;
          esSettingToUpdate = newMapping;
        }

        if (newMapping.getAllowUpdate() != oldMapping.getAllowUpdate()) {
          zkToUpdate = newMapping;
        }
      }
    }

    // SUCC means there is nothing to apply; otherwise NEED_DOUBLE_CHECK carries one line per
    // planned change for the user to confirm.
    if (mappingToDelete == null && mappingToNew == null && 
        esMappingToUpdate == null && esSettingToUpdate == null && zkToUpdate == null) {
      return new UpdateVerifyResult(UpdateVerifyResult.VERIFY_RESULT.SUCC,
          getIdentify()
          + ": nothing to do due to nothing is changed!");
    } else {
      StringBuilder sb = new StringBuilder();
      if (mappingToNew != null) {
        sb.append("to new fulltext index " + mappingToNew).append("\n");
      }
      if (mappingToDelete != null) {
        sb.append("to delete fulltext index" + mappingToDelete).append("\n");
      }
      if (esMappingToUpdate != null) {
        sb.append("to update es mapping\n old mapping : \n"
            + esMappingToUpdate.getFirst().buildEsMappingContent())
            .append("\n")
            .append("new mapping : \n"
                + esMappingToUpdate.getSecond().buildEsMappingContent())
            .append("\n");
      }
      if(esSettingToUpdate != null) {
        sb.append("to update es setting " + esSettingToUpdate).append("\n");
      }
      if (zkToUpdate != null) {
        sb.append("to update es in zk " + zkToUpdate).append("\n");
      }
      return new UpdateVerifyResult(
          UpdateVerifyResult.VERIFY_RESULT.NEED_DOUBLE_CHECK, sb.toString());
    }

  }

  @Override
  public void update(HyperbaseAdmin admin, HBaseAdmin hBaseAdmin)
      throws IOException {
    if (mappingToNew != null || mappingToDelete != null 
        || esSettingToUpdate != null || zkToUpdate != null) {
      // Deletion is issued before creation, and the settings update before the stored copy is
      // rewritten.
      if (mappingToDelete != null) {
        admin.deleteFulltextIndex(tableName);
      }

      if (mappingToNew != null) {
        admin.addFulltextIndex(tableName, mappingToNew);
      }
      
      if(esSettingToUpdate != null) {
        admin.updateEsSettings(esSettingToUpdate);
      }

      if (zkToUpdate != null) {
        admin.updateFulltextInZk(tableName, zkToUpdate);
      }
    }
    
  }
  
  /**
   * Fetches the settings of every index and keeps only those of this mapping's index, if it exists.
   * ConfMissingException is rethrown as IOException with its message only.
   */
  private void addSettingsToMapping(Mapping mapping) throws IOException  {
    Client client;
    try {
      // The transport client is built from this descriptor's configuration, and prepareGetSettings
      // is called without index names, so the response is then searched by this mapping's index
      // name.
      client = HyperbaseAdmin.getTransportClient(conf);
      GetSettingsResponse response = client.admin().indices().prepareGetSettings()
          .get();
      // An index missing from the search cluster has no settings to add.
      Settings settings = response.getIndexToSettings().get(mapping.getElasticIndexName());
      if (settings != null) {
        // Each key/value pair of the flattened index settings is added to the mapping one by one.
        for (Map.Entry<String, String> entry : settings.getAsMap().entrySet()) {
          mapping.addSetting(entry.getKey(), entry.getValue());
        }
      }
    } catch (ConfMissingException e) {
      throw new IOException(e.getMessage());
    }
  }

}
