/*
 * Records, as independent boolean flags, which frame models apply. Nothing here keeps the flags
 * exclusive, so several can be true at once, or none. Every flag starts false, and the
 * six-argument constructor sets them all at once.
 */
package com.briberia.xadmin.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class FrameModelTransferObject implements Serializable, IsSerializable {
	
	private static final long serialVersionUID = -6309145917850431093L;
	/**
	 * Every flag starts false from these initializers.
	 */
	private boolean isFrameModelRainbow = false;
	private boolean isFrameModelSTBP = false;
	private boolean isFrameModelAXO2 = false;
	private boolean isFrameModelAXO = false;
	private boolean isFrameModelPMV = false;
	private boolean isKipVM = false;
	
	/**
	 * No-argument constructor, which GWT serialization needs. It sets five flags to false again,
	 * and isFrameModelPMV stays false from its initializer.
	 */
	public FrameModelTransferObject() {
		this.isFrameModelRainbow = false;
		this.isFrameModelSTBP = false;
		this.isFrameModelAXO2 = false;
		this.isFrameModelAXO = false;
		this.isKipVM = false;
	}
	
	/**
	 * All six parameters are booleans, so arguments in the wrong order still compile. The order is
	 * Rainbow, STBP, AXO2, AXO, PMV, then KipVM.
	 */
	public FrameModelTransferObject(boolean isFrameModelRainbow, boolean isFrameModelSTBP, boolean isFrameModelAXO2, boolean isFrameModelAXO, boolean isFrameModelPMV, boolean isKipVM) {
		this.isFrameModelRainbow = isFrameModelRainbow;
		this.isFrameModelSTBP = isFrameModelSTBP;
		this.isFrameModelAXO2 = isFrameModelAXO2;
		this.isFrameModelAXO = isFrameModelAXO;
		this.isFrameModelPMV = isFrameModelPMV;
		this.isKipVM = isKipVM;
	}
	
	public boolean isFrameModelRainbow() {
		return isFrameModelRainbow;
	}
	
	public void setFrameModelRainbow(boolean isFrameModelRainbow) {
		this.isFrameModelRainbow = isFrameModelRainbow;
	}
	
	public boolean isFrameModelSTBP() {
		return isFrameModelSTBP;
	}
	
	public void setFrameModelSTBP(boolean isFrameModelSTBP) {
		this.isFrameModelSTBP = isFrameModelSTBP;
	}
	
	public boolean isFrameModelAXO2() {
		return isFrameModelAXO2;
	}
	
	public void setFrameModelAXO2(boolean isFrameModelAXO2) {
		this.isFrameModelAXO2 = isFrameModelAXO2;
	}
	
	public boolean isFrameModelAXO() {
		return isFrameModelAXO;
	}
	
	public void setFrameModelAXO(boolean isFrameModelAXO) {
		this.isFrameModelAXO = isFrameModelAXO;
	}
	
	public boolean isFrameModelPMV() {
		return isFrameModelPMV;
	}
	
	public void setFrameModelPMV(boolean isFrameModelPMV) {
		this.isFrameModelPMV = isFrameModelPMV;
	}
	
	public boolean isKipVM() {
		return isKipVM;
	}
	
	public void setKipVM(boolean isKipVM) {
		this.isKipVM = isKipVM;
	}
}
