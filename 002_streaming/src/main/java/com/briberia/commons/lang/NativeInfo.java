/*
 * Answers facts about the platform from JVM system properties and fixed values: the frame model id
 * is read from FRAME_MODEL_ID_PROPERTY, each model predicate tests an id against a fixed string,
 * and the KIP queries always report not-KIP.
 */
package com.briberia.commons.lang;

/**
 * Java face of the frame's native layer. The frame model id comes from the JVM system property
 * FRAME_MODEL_ID_PROPERTY; this build never runs on a KIP virtual machine.
 */
public class NativeInfo {

    public static final String FRAME_MODEL_ID_PROPERTY = "com.briberia.commons.lang.NativeInfo.frameModelId";
    public static final String UNKNOWN_FRAME_ID = "UNKNOWN_FRAME_ID";

    /** Model of the KIP platform the software runs on. */
    public enum PlatformModel {
        NOT_KIP("Standard");

        private final String displayString;

        PlatformModel(String displayString) {
            this.displayString = displayString;
        }

        public String getDisplayString() {
            return displayString;
        }
    }

    private NativeInfo() {
    }

    /**
     * Without the property this returns UNKNOWN_FRAME_ID, which none of the model predicates
     * accepts.
     */
    public static String getFrameModelId() {
        return System.getProperty(FRAME_MODEL_ID_PROPERTY, UNKNOWN_FRAME_ID);
    }

    /**
     * Each model predicate compares the whole string exactly, with the literal first so a null id
     * gives false; "01" or " 1" matches nothing.
     */
    public static boolean isFR4(String frameModelId) {
        return "1".equals(frameModelId);
    }

    public static boolean isFR7(String frameModelId) {
        return "2".equals(frameModelId);
    }

    public static boolean isFR7EXP(String frameModelId) {
        return "3".equals(frameModelId);
    }

    public static boolean isECHO(String frameModelId) {
        return "4".equals(frameModelId);
    }

    public static boolean isAXO(String frameModelId) {
        return "5".equals(frameModelId);
    }

    public static boolean isAXO2(String frameModelId) {
        return "6".equals(frameModelId);
    }

    public static boolean isPMV(String frameModelId) {
        return "7".equals(frameModelId);
    }

    public static boolean isRainbow(String frameModelId) {
        return "8".equals(frameModelId);
    }

    public static boolean isSTBProbe(String frameModelId) {
        return "9".equals(frameModelId);
    }

    /**
     * Constant false; getKIPPlatformModel likewise always answers NOT_KIP, the enum's only value.
     */
    public static boolean isKIPVirtualMachine() {
        return false;
    }

    public static PlatformModel getKIPPlatformModel() {
        return PlatformModel.NOT_KIP;
    }

    public static boolean isWindows() {
        // A missing os.name falls back to "" and so gives false; the prefix test is
        // case-sensitive.
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
