/*
 * Each push provider constant carries the platform name it reports.
 */
package app.crypto;

public enum PushProvider {
  Firebase("Android"),
  HMS("Huawei"),
  Edna("Edna");

  public String platformName;

  private PushProvider(String name) {
    this.platformName = name;
  }
}
