package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.bal.IBalResource;

/*************************************************************************************
  Interface: ICanControl

  @see CanControl

*************************************************************************************/
/*************************************************************************************
 * Represents the VCI3 CAN-capable LIN in a CAN network (ICanControl).
 *
 * <p>To perform control functions on CAN-capable LINs like line reset, start and
 * stop, baudrate initialization or filter setup, a control object is needed.<br>
 * The control object itself can's be created. Use IBalObject. OpenSocket on the
 * client instance (bal layer object) to create and get a control object for a
 * socket, that is not under exclusive control.</p>
 *
 */
public interface ICanControl extends IBalResource
{
  /** The CAN operational mode. */
  public static final int CAN_OPMODE_STANDARD = 0x00000001;
  /** The CAN operational mode. */
  public static final int CAN_OPMODE_EXTENDED = 0x00000002;
  /** The CAN operational mode. */
  public static final int CAN_OPMODE_ERRFRAME = 0x00000004;
  /** The CAN operational mode. */
  public static final int CAN_OPMODE_LISTONLY = 0x00000008;
  /** The CAN operational mode. */
  public static final int CAN_OPMODE_LOWSPEED = 0x00000010;


  /** CAN filter modes. */
  public static final int CAN_FILTER_STD   = 0x00000001;
  /** CAN filter modes. */
  public static final int CAN_FILTER_EXT   = 0x00000002;


  /*********************************************************************************
   * Detects the baudrate of the current CAN network.
   *
   * @param dwTimeout  Time to wait for a bus activity.
   * @param aBitrates  Array of baudrates to check.
   * @return           Detected baudrate object.
   */
  public abstract CanBitrate DetectBaud( int dwTimeout, CanBitrate[] aBitrates ) throws Throwable;

  /*********************************************************************************
   * Sets the operational mode of a CAN-capable LIN and the baudrate of the CAN network.
   *
   * @param bOpMode   The operation mode with the desired CAN operation.
   * @param oBitrate  The baudrate used for the current CAN network.
   */
  public abstract void InitLine( int bOpMode, CanBitrate oBitrate ) throws Throwable;

  /*********************************************************************************
   * Resets a CAN-capable LIN's CAN controller.
   */
  public abstract void ResetLine() throws Throwable;

  /*********************************************************************************
   * Starts a CAN-capable LIN's CAN controller.
   */
  public abstract void StartLine() throws Throwable;

  /*********************************************************************************
   * Stops a CAN-capable LIN's CAN controller.
   */
  public abstract void StopLine() throws Throwable;

  /*********************************************************************************
   * Gets the current status of a CAN-capable LIN's CAN controller.
   *
   * @return CAN controller status object.
   */
  public abstract CanLineStatus GetLineStatus() throws Throwable;


  /*********************************************************************************
   * Sets the acceptance filter for a CAN-capable LIN or for a particular CAN data channel.
   * <p>Note: New settings won't be applied to messages that are already in the CAN
   * message FIFO.</p>
   *
   * @param bTyFilter  Type of the filter.
   * @param dwFrom     First CAN identifier of the range.
   * @param dwTo       Last CAN identifier of the range.
   */
  public abstract void SetAccFilter( int bTyFilter, int dwFrom, int dwTo ) throws Throwable;

  /*********************************************************************************
   * Adds frame IDs to a filter list.
   *
   * @param bTyFilter  Type of the filter.
   * @param dwFrom     First CAN identifier of the range.
   * @param dwTo       Last CAN identifier of the range.
   */
  public abstract void AddFilterIds( int bTyFilter, int dwFrom, int dwTo ) throws Throwable;

  /*********************************************************************************
   * Removes frame IDs form a filter list.
   *
   * @param bTyFilter  Type of the filter.
   * @param dwFrom     First CAN identifier of the range.
   * @param dwTo       Last CAN identifier of the range.
   */
  public abstract void RemFilterIds( int bTyFilter, int dwFrom, int dwTo ) throws Throwable;

}
