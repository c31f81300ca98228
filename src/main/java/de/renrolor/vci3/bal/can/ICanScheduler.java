package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.bal.IBalResource;

/*************************************************************************************
  Interface: ICanScheduler

  @see CanScheduler

*************************************************************************************/
/*************************************************************************************
 * Represents the VCI3 CAN-capable LIN message scheduler (IScheduler).
 *
 * <p>To apply cyclic transmission of CAN messages by the CAN-capable LIN, a message
 * scheduler instance is needed.</p>
 *
 */
public interface ICanScheduler extends IBalResource
{
  /** Some limit of supported messages. */
  public static final int CAN_MAX_CTX_MSGS          = 16;
  /**
   * How many times the cyclic transmit object will be sent.<br>
   * Constant for unlimited sending. It will be send endlessly until it will
   * be stopped.
   */
  public static final int CAN_MSG_SCHEDULE_ENDLESS  = 0;

  /*********************************************************************************
   * Starts message scheduler.
   */
  public abstract void Resume() throws Throwable;

  /*********************************************************************************
   * Stops message scheduler.
   */
  public abstract void Suspend() throws Throwable;

  /*********************************************************************************
   * Deletes all transmit messages a built-in CAN message scheduler.
   */
  public abstract void Reset() throws Throwable;

  /*********************************************************************************
   * Gets the cyclic channel status of the scheduler.
   *
   * @return Message scheduler status object.
   */
  public abstract CanSchedulerStatus GetStatus() throws Throwable;

  /*********************************************************************************
   * Adds a message to the message list of the CAN-capable LIN and activates sending.
   * The message index has to be incremented for every transmission object.
   *
   * @param oTxMessage  CAN transmit message object.
   * @param bIndex      Index of the message to be added.
   */
  public abstract void AddMessage( CanCyclicTxMessage oTxMessage, int bIndex ) throws Throwable;

  /*********************************************************************************
   * Removes a message from the message list of the CAN-capable LIN.
   *
   * @param bIndex      Index of the message to be removed.
   */
  public abstract void RemMessage( int bIndex ) throws Throwable;

  /*********************************************************************************
   * Starts message transmission.
   *
   * @param bIndex      Index of the message to be started.
   * @param dwRepeats   Number of transmissions.
   */
  public abstract void StartMessage( int bIndex, int dwRepeats ) throws Throwable;

  /*********************************************************************************
   * Stops message transmission.
   *
   * @param bIndex      Index of the message to be stopped.
   */
  public abstract void StopMessage( int bIndex ) throws Throwable;

}
