package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.IDisposable;

/*************************************************************************************
  Interface: ICanMessageWriter

  @see CanMessageWriter

*************************************************************************************/
/*************************************************************************************
 * Represents the VCI3 CAN-capable LIN message writer (ICanMessageWriter).
 *
 * <p>CAN messages to be transmitted are copied into a buffer reachable by the message
 * writer object. Thus messages can be written to the CAN network through this object.<br>
 * The message writer object itself can's be created. Use ICanChannel. GetMessageWriter
 * on the instance of CanChannel to create a message writer.</p>
 *
 */
public interface ICanMessageWriter extends IDisposable
{
  /** Infinite wait time for WaitFor method. */
  public static final int INFINITE = -1;


  /*********************************************************************************
   * Gets the capacity of the message writer buffer.
   *
   * @return Maximum numbers of messages that can be stored in the message buffer.
   */
  public abstract int GetCapacity() throws Throwable;

  /*********************************************************************************
   * Gets the fill count of the message writer buffer.
   *
   * @return Number of messages currently in the message buffer.
   */
  public abstract int GetFillCount() throws Throwable;

  /*********************************************************************************
   * Gets the available capacity of the message writer buffer.
   *
   * @return Number of messages that can be put additionally into the message buffer.
   */
  public abstract int GetFreeCount() throws Throwable;

  /*********************************************************************************
   * Waits for empty buffer of the message writer buffer.
   *
   * @param dwTimeout  Time to wait for an empty buffer.
   */
  public abstract void WaitFor( int dwTimeout ) throws Throwable;

  /*********************************************************************************
   * Cancels the current wait operation for new messages.
   */
  public abstract void CancelWait() throws Throwable;


  /*********************************************************************************
   * Writes a CAN message to the message writer buffer.
   * <p>The CAN message is only deleted from the buffer after the CAN message is sent.
   * </p>
   * @param oMessage    CAN message object.
   */
  public abstract void WriteMessage( CanMessage oMessage ) throws Throwable;

}
