// Stand-in for Amazon APS's AdRegistration: the registered slot groups (by name).
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRegistration {
    private static final Map<String, SlotGroup> slotGroups = new HashMap<>();

    public static synchronized void addSlotGroup(SlotGroup group) {
        slotGroups.put(group.name, group);
    }

    public static class SlotGroup {
        public final String name;
        public final List<DTBAdSize> slots = new ArrayList<>();

        public SlotGroup(String name) {
            this.name = name;
        }

        public void addSlot(DTBAdSize size) {
            slots.add(size);
        }
    }
}
