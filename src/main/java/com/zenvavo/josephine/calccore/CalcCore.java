/*
 * Exposes the calculator engine as static native methods bound to the "calccore" library. Key
 * presses go in through jniKeyPress, display and annunciator text comes back as strings, and
 * state, tape, preference and pipe data are read or changed by index. CalcCorePreferences drives
 * jniReadPreference and jniWritePreference with indexes 0 to 6.
 */
package com.zenvavo.josephine.calccore;

/**
 * The Java side for the native calculator core.
 */
public class CalcCore {

    static {
        // Runs once, when the class is first used, so the library is bound before any native call.
        // If it cannot be loaded, initialization fails and every later use of the class throws.
        System.loadLibrary("calccore");
    }

    static public native void jniInit();
    /**
     * Saved state crosses the boundary as a String in both directions; what the returned string
     * holds is decided by the native side.
     */
    static public native String jniSaveCalculatorState(String savedState);
    static public native String jniRestoreCalculatorState(String savedState);
    static public native void jniKeyPress(int tag);
    static public native String jnieMainDisplay();
    static public native String jnieUpperAnnunciators();
    static public native  String jnieMainAnnunciators();
    static public native  String jnieTapeAnnunciators();
    static public native  String jnieFractionDisplay();
    static public native boolean jniGetSizeAnn(int nItem);
    static public native String jniGetAnnunciatorString(int nItem);
    static public native String jniGetgstrUAnnunc();
    static public native boolean jniIsOneSecondDelay();
    static public native void   jniTotalReset();
    static public native boolean jniHasMemory();
    static public native boolean jniGetAnnunciator(int nItem);
    static public native boolean jniIsConvert();
    static public native boolean jniIsTape();
    static public native boolean jniAcExists();
    static public native boolean jniIsPreferenceMode();
    static public native void   jniDoNotAllowTape();
    static public native void   jniAdvancedTapeUnitsPref();
    static public native String jniElbowTypeString();
    static public native String jniPerFeetString();
    static public native String jniPipeTypeString(int shape, int width, int height );
    static public native int jniNumberOfTapeEntries();
    static public native String jniTapeEntry(int idx);
    static public native void jniAllowTape();
    static public native void jniUpdateDisplay();
    static public native void jniClearTapeMode();
    static public native void jniClearOneSecondDelay();
    static public native void jniClearToEntryState();
    static public native boolean jniExistingInstall(String versionName);
    static public native String jniPipeMaterial(int nItem);
    static public native int jniPipeType(int nItem);
    static public native int jniPipeGroupIndex(int nItem);
    static public native int jniNumberOfAdvancedTapeEntries();
    static public native boolean jniShowAdvancedPrettyTape(int offV);
    static public native void jniClearRecall();
    static public native void jniClearConvert();
    static public native void jniClearStore();
    static public native int jniTapeAction(int nTapeAction);
    static public native void setAdvTapeMode(boolean b);
    static public native int jniMaterialIndex(int nItem);
    static public native void jniWritePreference(int prefIdx, int prefVal);
    static public native int jniReadPreference(int prefIdx);
    static public native void jniDisplayRegister(int dim);

}
