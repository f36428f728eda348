/*
 * Dashboard endpoint; putting the URL scheme prefix before getHost yields the full login URL.
 */
package hu.mellero.android.wemonitor.model;

public class HungaryEndpoint extends ServerEndpoint {
    @Override
    public String getLoginPath() {
        return "\"/Dashboard/Account/MobileLogin\"";
    }

    @Override
    public String getHost() {
        return "site-a.tracker.example/Dashboard/Account/MobileLogin";
    }
}
