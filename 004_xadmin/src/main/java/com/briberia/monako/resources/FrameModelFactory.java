package com.briberia.monako.resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the frame model of a model id: "1" FR4, "2" FR7, "3" FR7 with expansion, "4" ECHO, "5" AXO,
 * "6" AXO2, "7" PMV, "8" Rainbow, "9" STB probe.
 */
public class FrameModelFactory {

    private static final Map<String, Integer> ACTIVE_HEADS = new HashMap<String, Integer>();

    static {
        String[] ids = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
        int[] heads = {2, 4, 8, 2, 4, 2, 1, 1, 1};
        for (int i = 0; i < ids.length; i++) {
            ACTIVE_HEADS.put(ids[i], heads[i]);
        }
    }

    /**
     * @return the model, or null for an unknown id
     */
    public static FrameModel getModel(String modelId) {
        Integer heads = ACTIVE_HEADS.get(modelId);
        return heads == null ? null : new FrameModel(modelId, heads);
    }
}
