package de.renrolor.vci3.bal;

import de.renrolor.vci3.IDisposable;

/**
 * IBalObject interface
 * <p>
 * This interface provides access to the BAL (Bus Abstraction Layer).
 * It allows for querying information about the implemented CAN mapping
 * and for opening up any particular CAN mapping component.
 * 
 */
public interface IBalObject extends IDisposable
{
  /*
   * Get BAL features
   * <p>
   * This method returns all BAL features available.
   * 
   * @return the obtained BAL features
   */
  BalFeatures GetFeatures() throws Throwable;
  
  /**
   * Open BAL socket
   * <p>
   * This method opens a Bus Abstraction Layer (BAL) socket, i.e., 
   * create an instance of a BAL socket for a given socket number and  
   * bus controller type. After opening the socket you can work with
   * the messages of it using the acquired interface object.
   * 
   * @param dwSocketNo socket number in VCI (channel number)
   * @param dwSocketType specify socket type (after calling <code>GetFeatures</code>)
   * @return the opened socket interface instance
   * @see IBalObject#GetFeatures()
   * 
   * @throws IllegalArgumentException the parameter dwSocketType is out of range
   */
  IBalResource OpenSocket(int dwSocketNo, int dwSocketType) throws Throwable;
}
