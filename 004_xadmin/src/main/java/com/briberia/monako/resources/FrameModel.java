/*
 * Describes a frame type that FrameModelFactory builds from a known model id and its head count;
 * each kind test passes the id to NativeInfo, so none of them reads the stored head count.
 */
package com.briberia.monako.resources;

import java.io.Serializable;

import com.briberia.commons.lang.NativeInfo;

/**
 * A frame model: its id and number of active heads; the model kind comes from NativeInfo.
 */
public class FrameModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelId;
    private int nbOfActiveHead;

    public FrameModel(String modelId, int nbOfActiveHead) {
        this.modelId = modelId;
        this.nbOfActiveHead = nbOfActiveHead;
    }

    public String getModelId() {
        return modelId;
    }

    /**
     * Boxes the stored int into an Integer, so the result is never null.
     */
    public Integer getNbOfActiveHead() {
        return nbOfActiveHead;
    }

    public boolean isRainbow() {
        return NativeInfo.isRainbow(modelId);
    }

    public boolean isStbp() {
        return NativeInfo.isSTBProbe(modelId);
    }

    public boolean isAXO2() {
        return NativeInfo.isAXO2(modelId);
    }

    public boolean isAXO() {
        return NativeInfo.isAXO(modelId);
    }

    public boolean isPMV() {
        return NativeInfo.isPMV(modelId);
    }

    @Override
    public String toString() {
        // Example: the factory's model for id "2" prints as FrameModel[2, 4 heads].
        return "FrameModel[" + modelId + ", " + nbOfActiveHead + " heads]";
    }
}
