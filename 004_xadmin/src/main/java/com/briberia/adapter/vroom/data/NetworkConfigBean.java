/*
 * Groups a unit's network settings: its name, frame model, system and STB data interfaces, the
 * card interfaces and several flags. Its own setters raise a sticky changed flag through change.
 * isChanged also asks every interface bean, so an edit anywhere in the tree shows at the top. The
 * flags are transient here and in the interfaces, so a serialized copy comes back wholly
 * unchanged.
 */
package com.briberia.adapter.vroom.data;

import java.io.Serializable;

import com.briberia.monako.resources.FrameModel;

/**
 * Network configuration of a unit: system name and address, STB data address, frame model, the
 * interfaces of its cards and a few flags.
 */
public class NetworkConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String systemName;
    private FrameModel frameModel;
    private InetInterfaceConfigBean systemAddress;
    private InetInterfaceConfigBean stbDataAddress;
    private InetInterfaceConfigBean[] inetInterfaceConfigs;
    private boolean nameResolutionEnabled;
    private boolean use100MbHalfDuplex;
    private boolean stbUse100MbHalfDuplex;
    private boolean systemFrameRate50Hz;
    /** Set by the setters; not serialized, so a loaded copy starts unchanged. */
    private transient boolean changed;

    public NetworkConfigBean(String systemName, FrameModel frameModel, InetInterfaceConfigBean systemAddress,
            InetInterfaceConfigBean stbDataAddress, InetInterfaceConfigBean[] inetInterfaceConfigs) {
        this.systemName = systemName;
        this.frameModel = frameModel;
        this.systemAddress = systemAddress;
        this.stbDataAddress = stbDataAddress;
        // The card array is kept as given, so later edits through the caller's array land here.
        this.inetInterfaceConfigs = inetInterfaceConfigs;
    }

    /**
     * @return true once a value of this bean or of one of its interfaces was changed
     */
    public boolean isChanged() {
        // Both interface beans and the card array must be non-null, since each is read without a
        // check; one changed card is enough for a true result.
        boolean interfaceChanged = systemAddress.isChanged() || stbDataAddress.isChanged();
        for (InetInterfaceConfigBean config : inetInterfaceConfigs) {
            interfaceChanged |= config.isChanged();
        }
        return changed || interfaceChanged;
    }

    private void change(Object oldValue, Object newValue) {
        // Sticky: a later setter putting the old value back does not clear it.
        changed |= oldValue == null ? newValue != null : !oldValue.equals(newValue);
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        change(this.systemName, systemName);
        this.systemName = systemName;
    }

    public FrameModel getFrameModel() {
        return frameModel;
    }

    public void setFrameModel(FrameModel frameModel) {
        // Models are compared by id, so another FrameModel object with the same id is no change.
        change(this.frameModel == null ? null : this.frameModel.getModelId(),
                frameModel == null ? null : frameModel.getModelId());
        this.frameModel = frameModel;
    }

    public InetInterfaceConfigBean getSystemAddress() {
        return systemAddress;
    }

    public InetInterfaceConfigBean getStbDataAddress() {
        return stbDataAddress;
    }

    public InetInterfaceConfigBean[] getInetInterfaceConfigs() {
        return inetInterfaceConfigs;
    }

    public boolean isNameResolutionEnabled() {
        return nameResolutionEnabled;
    }

    public void setNameResolution(boolean nameResolutionEnabled) {
        change(this.nameResolutionEnabled, nameResolutionEnabled);
        this.nameResolutionEnabled = nameResolutionEnabled;
    }

    public void setUse100MbHalfDuplex(boolean use100MbHalfDuplex) {
        change(this.use100MbHalfDuplex, use100MbHalfDuplex);
        this.use100MbHalfDuplex = use100MbHalfDuplex;
    }

    public boolean isStbUse100MbHalfDuplex() {
        return stbUse100MbHalfDuplex;
    }

    public void setStbUse100MbHalfDuplex(boolean stbUse100MbHalfDuplex) {
        change(this.stbUse100MbHalfDuplex, stbUse100MbHalfDuplex);
        this.stbUse100MbHalfDuplex = stbUse100MbHalfDuplex;
    }

    public boolean isSystemFrameRate50Hz() {
        return systemFrameRate50Hz;
    }

    public void setSystemFrameRate50Hz(boolean systemFrameRate50Hz) {
        change(this.systemFrameRate50Hz, systemFrameRate50Hz);
        this.systemFrameRate50Hz = systemFrameRate50Hz;
    }
}
