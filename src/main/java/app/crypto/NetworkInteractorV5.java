/*
 * Differs from NetworkInteractorV4 only in reporting API version 5 and request version 3; the URL
 * and context go straight to the parent constructor.
 */
package app.crypto;

import android.content.Context;

public class NetworkInteractorV5 extends NetworkInteractorV4 {

    public NetworkInteractorV5(String url, Context context) {
        super(url, context);
    }

    /**
     * API version 5, with the version 3 request format.
     */
    @Override
    public int getApiVersion() {
        return 5;
    }

    @Override
    public int getRequestVersion() {
        return 3;
    }

}
