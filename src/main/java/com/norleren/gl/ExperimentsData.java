package com.norleren.gl;

import c.d.b.n;
import c.d.b.v;

/**
 * Single shared store for the experiment settings, reached through INSTANCE. Each setting pairs a
 * delegate with the PROPERTIES entry at the same index, and its getter and setter must use that
 * index.
 */
public final class ExperimentsData extends com.b.a.b_2 {
  // Property references used by the preference delegates below
  static final c.h.g[] PROPERTIES = {
      (c.h.g) v.a(new n(v.a(ExperimentsData.class), "maxBitrate", "getMaxBitrate()I")),
      (c.h.g) v.a(new n(v.a(ExperimentsData.class), "codec", "getCodec()Ljava/lang/String;")),
      (c.h.g) v.a(new n(v.a(ExperimentsData.class), "audioProcessing", "getAudioProcessing()Z")),
      (c.h.g) v.a(new n(v.a(ExperimentsData.class), "useOpenSLES", "getUseOpenSLES()Z")),
      (c.h.g) v.a(new n(v.a(ExperimentsData.class), "useBuiltInAEC", "getUseBuiltInAEC()Z")),
      (c.h.g) v.a(new n(v.a(ExperimentsData.class), "useBuiltInAGC", "getUseBuiltInAGC()Z")),
      (c.h.g) v.a(new n(v.a(ExperimentsData.class), "useBuiltInNS", "getUseBuiltInNS()Z")),
      (c.h.g) v.a(new n(v.a(ExperimentsData.class), "levelControl", "getLevelControl()Z")),
      (c.h.g) v.a(new n(v.a(ExperimentsData.class), "useAGCandAPF", "getUseAGCandAPF()Z")) };
  
  private static final c.f.b_2 maxBitrateDelegate;
  
  private static final c.f.b_2 codecDelegate;
  
  private static final c.f.b_2 audioProcessingDelegate;
  
  private static final c.f.b_2 useOpenSLESDelegate;
  
  private static final c.f.b_2 useBuiltInAECDelegate;
  
  private static final c.f.b_2 useBuiltInAGCDelegate;
  
  private static final c.f.b_2 useBuiltInNSDelegate;
  
  private static final c.f.b_2 levelControlDelegate;
  
  private static final c.f.b_2 useAGCandAPFDelegate;
  
  /**
   * Declared before the static block, so it already exists when the delegates receive it. Java
   * runs static initializers in text order, so moving this line down would pass them null.
   */
  public static final ExperimentsData INSTANCE = new ExperimentsData();
  
  static {
    
    // Each delegate gets a value of its property's type and a distinct string key. The getters
    // cast results back, so types must match: 128 as Number, "ISAC" as String, the rest as
    // Boolean.
    maxBitrateDelegate = com.b.a.b_2.a(INSTANCE, 128, "sukabitrate", false, 4, null);
    
    codecDelegate = com.b.a.b_2.a(INSTANCE, "ISAC", "sukacodec", false, 4, null);
    
    audioProcessingDelegate = com.b.a.b_2.a(INSTANCE, true, "aprrrrr", false, 4, null);
    
    useOpenSLESDelegate = com.b.a.b_2.a(INSTANCE, false, "opensles", false, 4, null);
    
    useBuiltInAECDelegate = com.b.a.b_2.a(INSTANCE, true, "aec", false, 4, null);
    
    useBuiltInAGCDelegate = com.b.a.b_2.a(INSTANCE, true, "agc", false, 4, null);
    
    useBuiltInNSDelegate = com.b.a.b_2.a(INSTANCE, true, "ns", false, 4, null);
    
    levelControlDelegate = com.b.a.b_2.a(INSTANCE, false, "level_control", false, 4, null);
    
    useAGCandAPFDelegate = com.b.a.b_2.a(INSTANCE, true, "agcapf", false, 4, null);
  }
  
  /**
   * Private, so INSTANCE stays the only object.
   */
  private ExperimentsData() {}
  
  public final void setMaxBitrate(int maxBitrate) {
    maxBitrateDelegate.a(this, PROPERTIES[0], Integer.valueOf(maxBitrate));
  }
  
  public final void setCodec(String codec) {
    codecDelegate.a(this, PROPERTIES[1], codec);
  }
  
  public final void setAudioProcessing(boolean enabled) {
    audioProcessingDelegate.a(this, PROPERTIES[2], Boolean.valueOf(enabled));
  }
  
  public final void setUseOpenSLES(boolean enabled) {
    useOpenSLESDelegate.a(this, PROPERTIES[3], Boolean.valueOf(enabled));
  }
  
  public final void setUseBuiltInAEC(boolean enabled) {
    useBuiltInAECDelegate.a(this, PROPERTIES[4], Boolean.valueOf(enabled));
  }
  
  public final void setUseBuiltInAGC(boolean enabled) {
    useBuiltInAGCDelegate.a(this, PROPERTIES[5], Boolean.valueOf(enabled));
  }
  
  public final void setUseBuiltInNS(boolean enabled) {
    useBuiltInNSDelegate.a(this, PROPERTIES[6], Boolean.valueOf(enabled));
  }
  
  public final void setLevelControl(boolean enabled) {
    levelControlDelegate.a(this, PROPERTIES[7], Boolean.valueOf(enabled));
  }
  
  public final void setUseAGCandAPF(boolean enabled) {
    useAGCandAPFDelegate.a(this, PROPERTIES[8], Boolean.valueOf(enabled));
  }
  
  public final int getMaxBitrate2() {
    // The Number cast accepts any boxed numeric value and reads it as an int.
    return ((Number)maxBitrateDelegate.a(this, PROPERTIES[0])).intValue();
  }
  
  public final String getCodec2() {
    return (String)codecDelegate.a(this, PROPERTIES[1]);
  }
  
  public final boolean getAudioProcessing2() {
    return ((Boolean)audioProcessingDelegate.a(this, PROPERTIES[2])).booleanValue();
  }
  
  public final boolean getUseOpenSLES2() {
    return ((Boolean)useOpenSLESDelegate.a(this, PROPERTIES[3])).booleanValue();
  }
  
  public final boolean getUseBuiltInAEC2() {
    return ((Boolean)useBuiltInAECDelegate.a(this, PROPERTIES[4])).booleanValue();
  }
  
  public final boolean getUseBuiltInAGC2() {
    return ((Boolean)useBuiltInAGCDelegate.a(this, PROPERTIES[5])).booleanValue();
  }
  
  public final boolean getUseBuiltInNS2() {
    return ((Boolean)useBuiltInNSDelegate.a(this, PROPERTIES[6])).booleanValue();
  }
  
  public final boolean getLevelControl2() {
    return ((Boolean)levelControlDelegate.a(this, PROPERTIES[7])).booleanValue();
  }
  
  public final boolean getUseAGCandAPF2() {
    return ((Boolean)useAGCandAPFDelegate.a(this, PROPERTIES[8])).booleanValue();
  }
}
