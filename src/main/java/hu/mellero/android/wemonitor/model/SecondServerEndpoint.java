/*
 * Endpoint that MonitorFactory picks for usernames starting with wt or containing /wt, under a
 * separate dashboard path.
 */
package hu.mellero.android.wemonitor.model;

public class SecondServerEndpoint extends ServerEndpoint {

    @Override
    public String getLoginPath() {
        return "\"/WE2Dashboard/Account/MobileLogin\"";
    }

    @Override
    public String getHost() {
        return "node2.monitoring.example/WE2Dashboard/Account/MobileLogin";
    }
}
