/*
 * Serializable so an endpoint can travel in fragment argument bundles.
 */
package hu.mellero.android.wemonitor.model;

import java.io.Serializable;

public abstract class ServerEndpoint implements Serializable {

    public abstract  String getLoginPath();
    public abstract  String getHost();
}
