package de.renrolor.vci3.bal.lin;

import de.renrolor.vci3.bal.IBalResource;

/*************************************************************************************
  Interface: ILinControl

  @see LinControl

*************************************************************************************/
/*************************************************************************************
 * Represents the VCI3 LIN device in a LIN network (ILinControl).
 *
 * <p>To perform control functions on LIN devices like line reset, start and stop,
 * baudrate initialization or to send a LIN message, a control object is needed.<br>
 * The control object itself can's be created. Use IBalObject. OpenSocket on the
 * client instance (bal layer object) to create and get a control object for a socket.</p>
 *
 */
public interface ILinControl extends IBalResource
{
  /** LIN controller operation mode. */
  public static final byte LIN_OPMODE_SLAVE  = 0x00;

  /**
   * Op modes are passed to the native side as one byte at offset 0 of the InitLine buffer in
   * LinControl.
   */
  public static final byte LIN_OPMODE_MASTER = 0x01;

  public static final byte LIN_OPMODE_ERRORS = 0x02;

  /** LIN bitrates. */
  public static final short LIN_BITRATE_UNDEF   = -1;

  /**
   * Zero asks for the bitrate to be detected rather than set.
   */
  public static final short LIN_BITRATE_AUTO    = 0;

  /**
   * MIN and MAX bound the explicit bitrates. All listed rates lie between them and fit a signed
   * short, whose maximum is 32767.
   */
  public static final short LIN_BITRATE_MIN     = 1000;

  public static final short LIN_BITRATE_MAX     = 20000;

  public static final short LIN_BITRATE_1000    = 1000;

  public static final short LIN_BITRATE_1200    = 1200;

  public static final short LIN_BITRATE_2400    = 2400;

  public static final short LIN_BITRATE_4800    = 4800;

  public static final short LIN_BITRATE_9600    = 9600;

  public static final short LIN_BITRATE_10400   = 10400;

  public static final short LIN_BITRATE_19200   = 19200;

  /**
   * UNDEF (-1) goes out through the same 16-bit field, where it appears as 0xFFFF.
   */
  public static final short LIN_BITRATE_20000   = 20000;



  /*********************************************************************************
   * Sets operational mode and baudrate of the LIN controller.
   *
   * @param bOpMode    Operation mode of the LIN controller.
   * @param wBitrate   Baudrate of the LIN network.
   */
  public abstract void InitLine( byte bOpMode, short wBitrate ) throws Throwable;

  /*********************************************************************************
   * Sets reset mode in LIN controller.
   */
  public abstract void ResetLine() throws Throwable;

  /*********************************************************************************
   * Starts LIN controller.
   */
  public abstract void StartLine() throws Throwable;

  /*********************************************************************************
   * Stops LIN controller.
   */
  public abstract void StopLine() throws Throwable;

  /********************************************************************************
   * Sends a LIN message.
   *
   * @param fResponder    Flag indicating if host acts as responder.
   * @param oLinMsg       LIN message.
   */
  public abstract void WriteMessage( boolean fResponder, LinMessage oLinMsg ) throws Throwable;


  /*********************************************************************************
   * Gets the current status of the LIN network.
   *
   * @return LIN controller status object.
   */
  public abstract LinLineStatus GetLineStatus() throws Throwable;

}
