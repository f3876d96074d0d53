package app.crypto;

import android.content.Context;

/**
 * Same requests as V3, but reports API version 4.
 */
public class NetworkInteractorV4 extends NetworkInteractorV3 {

  public NetworkInteractorV4(String url, Context context) {
    super(url, context);
  }

  @Override
  public int getApiVersion() {
    return 4;
  }

  @Override
  public int getRequestVersion() {
    return 3;
  }
}
