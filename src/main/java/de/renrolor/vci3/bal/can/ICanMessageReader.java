package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.IDisposable;

/*************************************************************************************
  Interface: ICanMessageReader

  @see CanMessageReader

*************************************************************************************/
/*************************************************************************************
 * Represents the VCI3 CAN-capable LIN message reader (ICanMessageReader).
 *
 * <p>Received CAN messages are copied into a buffer in memory reachable by the message
 * reader object. Thus received messages can be read out through this object.<br>
 * The message reader object itself can's be created. Use ICanChannel. GetMessageReader
 * on the instance of CanChannel to create a message reader.</p>
 *
 */
public interface ICanMessageReader extends IDisposable
{
  /** Infinite wait time for WaitFor method. */
  public static final int INFINITE = -1;


  /*********************************************************************************
   * Gets the capacity of the message reader buffer.
   *
   * @return Maximum numbers of messages that can be stored in the message buffer.
   */
  public abstract int GetCapacity() throws Throwable;

  /*********************************************************************************
   * Gets the fill count of the message reader buffer.
   *
   * @return Number of messages currently in the message buffer.
   */
  public abstract int GetFillCount() throws Throwable;

  /*********************************************************************************
   * Gets the available capacity of the message reader buffer.
   *
   * @return Number of messages that can be put additionally into the message buffer.
   */
  public abstract int GetFreeCount() throws Throwable;

  /*********************************************************************************
   * Waits for a CAN message, that has been received by the message reader buffer.
   * <p>After the timeout the receipt of possibly incoming messages is no longer
   * available.</p>
   *
   * @param dwTimeout  Timeout to wait for messages (milliseconds or 0xFFFFFFFF for infinite timeout).
   */
  public abstract void WaitFor( int dwTimeout ) throws Throwable;

  /*********************************************************************************
   * Cancels the current wait operation for new messages.
   * <p>Only one message reading thread can issue the read command.</p>
   */
  public abstract void CancelWait() throws Throwable;


  /*********************************************************************************
   * Reads the next CAN message from the message reader buffer.
   *
   * @return CAN message object.
   */
  public abstract CanMessage ReadMessage() throws Throwable;

  /********************************************************************************
   * Reads the next CAN message from the message reader buffer.
   *
   * @param oMessage    CAN message object.
   * @return            Reference to passed CAN message.
   */
  public abstract CanMessage ReadMessage( CanMessage oMessage ) throws Throwable;

}
