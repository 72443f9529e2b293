// Stand-in for Amazon APS's DTBFetchFactory: the fetch managers by slot group name.
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

public class DTBFetchFactory {
    private static final DTBFetchFactory instance = new DTBFetchFactory();
    private final Map<String, DTBFetchManager> managers = new HashMap<>();

    public static DTBFetchFactory getInstance() {
        return instance;
    }

    public synchronized DTBFetchManager createFetchManager(String group, DTBAdRequest request, boolean autoRefresh) {
        DTBFetchManager manager = new DTBFetchManager(request);
        managers.put(group, manager);
        return manager;
    }

    public synchronized void removeFetchManager(String group) {
        DTBFetchManager manager = managers.remove(group);
        if (manager != null) manager.stop();
    }
}
