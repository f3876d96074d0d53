package app.crypto;

import android.content.Context;

public class NetworkInteractorV7 extends PcNetworkInteractorV6 {
  public NetworkInteractorV7(String url, Context appContext) {
    super(url, appContext);
  }

  /**
   * Raises the API version to 7, and the request format comes from PcNetworkInteractorV6.
   */
  @Override
  public int getApiVersion() {
    return 7;
  }
}
