/*
 * Immutable pair of an outcome and a description text, which each descriptor returns from
 * verifyUpdate and the manager collects into its result list.
 */
package org.apache.hadoop.hyperbase.newdescriptor;

public class UpdateVerifyResult {
  public enum VERIFY_RESULT {
    PARSE_ERROR, NEED_DOUBLE_CHECK, SUCC
  };

  private VERIFY_RESULT verifyResult = null;
  private String verifyDescription = null;

  public UpdateVerifyResult(VERIFY_RESULT verifyResult, String verifyDescription) {
    this.verifyDescription = verifyDescription;
    this.verifyResult = verifyResult;
  }

  public VERIFY_RESULT getVerifyResult() {
    return this.verifyResult;
  }

  public String getVerifyDescription() {
    return this.verifyDescription;
  }
}
