// Stand-in for Play services GoogleApiManager (compile-only).
package manager;

import java.util.Map;

public class ApiManager {
    public Map clientsByKey;
}
