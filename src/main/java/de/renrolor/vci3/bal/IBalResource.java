package de.renrolor.vci3.bal;

import de.renrolor.vci3.IDisposable;

/**
 * IBalResource interface
 * <p>
 * An abstract resource interface definition. It is utilized
 * as a base interface for a socket-based communication interface.
 * 
 */
public interface IBalResource extends IDisposable
{
  /**
   * Interface identifier of ICanControl {D213C143-7039-4D1D-ACED-1390289C8EBA}
   */
  static final int IID_ICanControl   = 0; 
  /**
   * Interface identifier of ICanScheduler {C936498F-EC52-4C74-B3FE-A472BA7365BA}
   */
  static final int IID_ICanScheduler = 1;
  /**
   * Interface identifier of ICanSocket {48965C25-9F8D-4E4D-8DE6-F029808C9ED2}
   */
  static final int IID_ICanSocket    = 2; 
  /**
   * Interface identifier of ILinControl {4D58EF55-4F01-451E-911F-17C223A8B8F0}
   */
  static final int IID_ILinControl   = 3;
  /**
   * Interface identifier of ILinSocket {EF865638-6D07-4A46-A838-4BAFED359B1A}
   */
  static final int IID_ILinSocket    = 4;
}
