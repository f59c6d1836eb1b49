/*
 * Holds the audio experiment settings as one shared singleton backed by Kotpref preferences, so
 * the values are kept between launches. Each of the nine settings has a preference delegate,
 * created in the static block with a default value and a storage key. Each also has a getter and
 * setter pair that passes the delegate the instance and that setting's entry in PROPERTIES. The
 * index used in each accessor must match the property's position in PROPERTIES.
 * ExperimentsActivity and the listeners read and write only through INSTANCE.
 */
package com.norleren.gl;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

public final class ExperimentsData extends com.chibatching.kotpref.KotprefModel {
  // Property references used by the preference delegates below
  static final kotlin.reflect.KProperty[] PROPERTIES = {
      (kotlin.reflect.KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExperimentsData.class), "maxBitrate", "getMaxBitrate()I")),
      (kotlin.reflect.KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExperimentsData.class), "codec", "getCodec()Ljava/lang/String;")),
      (kotlin.reflect.KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExperimentsData.class), "audioProcessing", "getAudioProcessing()Z")),
      (kotlin.reflect.KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExperimentsData.class), "useOpenSLES", "getUseOpenSLES()Z")),
      (kotlin.reflect.KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExperimentsData.class), "useBuiltInAEC", "getUseBuiltInAEC()Z")),
      (kotlin.reflect.KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExperimentsData.class), "useBuiltInAGC", "getUseBuiltInAGC()Z")),
      (kotlin.reflect.KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExperimentsData.class), "useBuiltInNS", "getUseBuiltInNS()Z")),
      (kotlin.reflect.KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExperimentsData.class), "levelControl", "getLevelControl()Z")),
      (kotlin.reflect.KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExperimentsData.class), "useAGCandAPF", "getUseAGCandAPF()Z")) };
  
  /**
   * The delegates are static and assigned only in the static block, because creating them needs
   * INSTANCE, whose field initializer runs before that block.
   */
  private static final kotlin.properties.ReadWriteProperty maxBitrateDelegate;
  
  private static final kotlin.properties.ReadWriteProperty codecDelegate;
  
  private static final kotlin.properties.ReadWriteProperty audioProcessingDelegate;
  
  private static final kotlin.properties.ReadWriteProperty useOpenSLESDelegate;
  
  private static final kotlin.properties.ReadWriteProperty useBuiltInAECDelegate;
  
  private static final kotlin.properties.ReadWriteProperty useBuiltInAGCDelegate;
  
  private static final kotlin.properties.ReadWriteProperty useBuiltInNSDelegate;
  
  private static final kotlin.properties.ReadWriteProperty levelControlDelegate;
  
  private static final kotlin.properties.ReadWriteProperty useAGCandAPFDelegate;
  
  /**
   * INSTANCE is created before the static block runs, so the block can call the preference factory
   * methods on it; the private constructor keeps it the only instance.
   */
  public static final ExperimentsData INSTANCE = new ExperimentsData();
  
  static {
    
    // The default of 128 kbps sits at progress 122 on the bitrate bar. Each string argument is a
    // storage key, so renaming one leaves the value saved under the old key unread and the default
    // is returned again.
    maxBitrateDelegate = INSTANCE.intPref(128, "sukabitrate", false);
    
    // The default "ISAC" is one of the two strings ExperimentsActivity matches when it checks a
    // codec button.
    codecDelegate = INSTANCE.stringPref("ISAC", "sukacodec", false);
    
    // Audio processing, built-in AEC, AGC and NS, and WebRTC AGC/APF start enabled; OpenSL ES and
    // level control start disabled.
    audioProcessingDelegate = INSTANCE.booleanPref(true, "aprrrrr", false);
    
    useOpenSLESDelegate = INSTANCE.booleanPref(false, "opensles", false);
    
    useBuiltInAECDelegate = INSTANCE.booleanPref(true, "aec", false);
    
    useBuiltInAGCDelegate = INSTANCE.booleanPref(true, "agc", false);
    
    useBuiltInNSDelegate = INSTANCE.booleanPref(true, "ns", false);
    
    levelControlDelegate = INSTANCE.booleanPref(false, "level_control", false);
    
    useAGCandAPFDelegate = INSTANCE.booleanPref(true, "agcapf", false);
  }
  
  private ExperimentsData() {}
  
  /**
   * Each setter boxes its value and hands it to the delegate with the PROPERTIES entry at the same
   * index its getter uses; a mismatched index would pass the delegate another property's
   * reference.
   */
  public final void setMaxBitrate(int maxBitrate) {
    maxBitrateDelegate.setValue(this, PROPERTIES[0], Integer.valueOf(maxBitrate));
  }
  
  public final void setCodec(String codec) {
    codecDelegate.setValue(this, PROPERTIES[1], codec);
  }
  
  public final void setAudioProcessing(boolean enabled) {
    audioProcessingDelegate.setValue(this, PROPERTIES[2], Boolean.valueOf(enabled));
  }
  
  public final void setUseOpenSLES(boolean enabled) {
    useOpenSLESDelegate.setValue(this, PROPERTIES[3], Boolean.valueOf(enabled));
  }
  
  public final void setUseBuiltInAEC(boolean enabled) {
    useBuiltInAECDelegate.setValue(this, PROPERTIES[4], Boolean.valueOf(enabled));
  }
  
  public final void setUseBuiltInAGC(boolean enabled) {
    useBuiltInAGCDelegate.setValue(this, PROPERTIES[5], Boolean.valueOf(enabled));
  }
  
  public final void setUseBuiltInNS(boolean enabled) {
    useBuiltInNSDelegate.setValue(this, PROPERTIES[6], Boolean.valueOf(enabled));
  }
  
  public final void setLevelControl(boolean enabled) {
    levelControlDelegate.setValue(this, PROPERTIES[7], Boolean.valueOf(enabled));
  }
  
  public final void setUseAGCandAPF(boolean enabled) {
    useAGCandAPFDelegate.setValue(this, PROPERTIES[8], Boolean.valueOf(enabled));
  }
  
  /**
   * Each getter unboxes the delegate's Object result, which is the static-block default, such as
   * 128 here, until a value has been stored.
   */
  public final int getMaxBitrate() {
    return ((Number)maxBitrateDelegate.getValue(this, PROPERTIES[0])).intValue();
  }
  
  /**
   * This returns whatever string was last stored, but the screen knows only "ISAC" and "opus".
   */
  public final String getCodec() {
    return (String)codecDelegate.getValue(this, PROPERTIES[1]);
  }
  
  public final boolean getAudioProcessing() {
    return ((Boolean)audioProcessingDelegate.getValue(this, PROPERTIES[2])).booleanValue();
  }
  
  public final boolean getUseOpenSLES() {
    return ((Boolean)useOpenSLESDelegate.getValue(this, PROPERTIES[3])).booleanValue();
  }
  
  public final boolean getUseBuiltInAEC() {
    return ((Boolean)useBuiltInAECDelegate.getValue(this, PROPERTIES[4])).booleanValue();
  }
  
  public final boolean getUseBuiltInAGC() {
    return ((Boolean)useBuiltInAGCDelegate.getValue(this, PROPERTIES[5])).booleanValue();
  }
  
  public final boolean getUseBuiltInNS() {
    return ((Boolean)useBuiltInNSDelegate.getValue(this, PROPERTIES[6])).booleanValue();
  }
  
  public final boolean getLevelControl() {
    return ((Boolean)levelControlDelegate.getValue(this, PROPERTIES[7])).booleanValue();
  }
  
  public final boolean getUseAGCandAPF() {
    return ((Boolean)useAGCandAPFDelegate.getValue(this, PROPERTIES[8])).booleanValue();
  }
}
