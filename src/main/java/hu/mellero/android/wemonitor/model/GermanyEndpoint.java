/*
 * Dashboard endpoint whose quoted login path, when found in a response body, signals rejected
 * credentials.
 */
package hu.mellero.android.wemonitor.model;

public class GermanyEndpoint extends ServerEndpoint {
    @Override
    public String getLoginPath() {
        return "\"/Dashboard/Account/MobileLogin\"";
    }

    @Override
    public String getHost() {
        return "site-b.tracker.example/Dashboard/Account/MobileLogin";
    }
}
