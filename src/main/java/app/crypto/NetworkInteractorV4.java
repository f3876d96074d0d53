package app.crypto;

import android.content.Context;

/**
 * Same requests as V3, but accepts lengths 3 to 4.
 */
public class NetworkInteractorV4 extends NetworkInteractorV3 {

  public NetworkInteractorV4(String url, Context context) {
    super(url, context);
  }

  @Override
  public int getMaxLength() {
    return 4;
  }

  @Override
  public int getMinLength() {
    return 3;
  }
}
