package de.renrolor.vci3.bal.lin;

import de.renrolor.vci3.IDisposable;

/*************************************************************************************
  Interface: ILinMessageReader

  @see LinMessageReader

*************************************************************************************/
/*************************************************************************************
 * Represents the VCI3 LIN message reader (ILinMessageReader).
 *
 * <p>Received LIN messages are copied into a buffer in memory reachable by the message
 * reader object. Thus received messages can be read out through this object.<br>
 * The message reader object itself can's be created. Use ILinMonitor. GetMessageReader
 * on the instance of LinMonitor to create a message reader.</p>
 *
 */
public interface ILinMessageReader extends IDisposable
{
  /** Infinite wait time for WaitFor method. */
  public static final int INFINITE = -1;


  /*********************************************************************************
   * Gets the capacity of the LIN message reader buffer.
   *
   * @return Maximum numbers of messages that can be stored in the message buffer.
   */
  public abstract int GetCapacity() throws Throwable;

  /*********************************************************************************
   * Gets the fill count of the LIN message reader buffer.
   *
   * @return Number of messages currently in the message buffer.
   */
  public abstract int GetFillCount() throws Throwable;

  /*********************************************************************************
   * Gets the available capacity of the LIN message reader buffer.
   *
   * @return Number of messages that can be put additionally into the message buffer.
   */
  public abstract int GetFreeCount() throws Throwable;

  /*********************************************************************************
   * Waits for a LIN message to be received by the message reader buffer.
   * <p>After the timeout the receipt of possibly incoming messages is no longer
   * available.</p>
   *
   * @param dwTimeout  Timeout to wait for messages (milliseconds or 0xFFFFFFFF for infinite timeout).
   */
  public abstract void WaitFor( int dwTimeout ) throws Throwable;

  /*********************************************************************************
   * Cancels the current wait operation for a new message.
   * <p>Only one message reading thread can issue the read command.</p>
   */
  public abstract void CancelWait() throws Throwable;


  /*********************************************************************************
   * Reads the next LIN message from the message buffer. The LIN message will be
   * created and initialized by this function.
   *
   * @return LIN message object.
   */
  public abstract LinMessage ReadMessage() throws Throwable;

  /*********************************************************************************
   * Reads the next LIN message from the message buffer to passed LIN message object.
   *
   * @param oMessage    LIN message object.
   * @return            Reference to passed LIN message.
   */
  public abstract LinMessage ReadMessage( LinMessage oMessage ) throws Throwable;

}
