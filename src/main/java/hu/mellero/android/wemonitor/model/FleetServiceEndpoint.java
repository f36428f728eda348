/*
 * Dashboard endpoint: getHost includes the login path, and the quoted path marks a failed login
 * response.
 */
package hu.mellero.android.wemonitor.model;

public class FleetServiceEndpoint extends ServerEndpoint {
    @Override
    public String getLoginPath() {
        return "\"/Dashboard/Account/MobileLogin\"";
    }

    @Override
    public String getHost() {
        return "site-d.tracker.example/Dashboard/Account/MobileLogin";
    }
}
