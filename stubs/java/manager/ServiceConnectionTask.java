// Stand-in for Play services GoogleApiManager connection callback (compile-only).
package manager;

import java.util.Set;

public class ServiceConnectionTask {
    public client.ServiceClient client;
    public ApiManager apiManager;
    public Object key;
    public boolean resolved;
    public common.AccountAccessor accountAccessor;
    public Set scopes;
}
