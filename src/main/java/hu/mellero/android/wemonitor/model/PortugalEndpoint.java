/*
 * Dashboard endpoint; getLoginPath keeps literal quote marks, so only the quoted form is matched
 * in responses.
 */
package hu.mellero.android.wemonitor.model;

public class PortugalEndpoint extends ServerEndpoint {
    @Override
    public String getLoginPath() {
        return "\"/Dashboard/Account/MobileLogin\"";
    }

    @Override
    public String getHost() {
        return "site-c.tracker.example/Dashboard/Account/MobileLogin";
    }
}
