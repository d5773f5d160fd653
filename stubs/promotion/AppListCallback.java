// Stand-in for the promotion library's callback for a loaded app list.
package promotion;

import java.util.ArrayList;

public interface AppListCallback {
    boolean onAppListLoaded(ArrayList<AppItem> appList);
}
