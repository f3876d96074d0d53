/*
 * Carries the outcome of one request: a status, a payload, an optional file and a numeric code,
 * filled through setters.
 */
package app.crypto;

import java.io.File;

public class ApiResponse2 {
  public ResultStatus status;
  public Object payload;
  public File file;
  public int code;

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public void setPayload(Object data) {
    this.payload = data;
  }

  public void setStatus(ResultStatus status) {
    this.status = status;
  }

  public File getFile() {
    return file;
  }

  public ResultStatus getStatus() {
    return status;
  }

  /**
   * A null payload is replaced by an empty string and stored, so callers never receive null.
   */
  public Object getPayload() {
    if (payload == null) {
      payload = "";
    }

    return payload;
  }


  public enum ResultStatus {
    RequestSuccess,
    RequestFail,
    TaskCancelled,
    Redirect
  }
}
