package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.IDisposable;

/*************************************************************************************
  Interface: ICanChannel

  @see CanChannel

*************************************************************************************/
/*************************************************************************************
 * Represents the VCI3 CAN-capable LIN data channel (ICanChannel).
 *
 * <p>To receive or transmit CAN messages, a data channel is needed in any case.<br>
 * The data channel itself can's be created. Use ICanSocket. CreateChannel on the
 * instance of CanSocket to create a data channel.</p>
 *
 */
public interface ICanChannel extends IDisposable
{
  /*********************************************************************************
   * Initializes CAN data channel.
   *
   * @param wRxFifoSize   : Number of CAN messages in the receive FIFO.
   * @param wTxFifoSize   : Number of CAN messages in the transmit FIFO.
   */
  public abstract void Initialize( short wRxFifoSize, short wTxFifoSize ) throws Throwable;

  /*********************************************************************************
   * Activates CAN data channel.
   */
  public abstract void Activate() throws Throwable;

  /*********************************************************************************
   * Deactivates CAN data channel.
   */
  public abstract void Deactivate() throws Throwable;

  /*********************************************************************************
   * Gets the message reader object of the CAN data channel.
   *
   * @return Message reader object of the CAN channel.
   */
  public abstract ICanMessageReader GetMessageReader() throws Throwable;

  /*********************************************************************************
   * Gets the message writer object of the CAN data channel.
   *
   * @return Message writer object of the CAN channel.
   */
  public abstract ICanMessageWriter GetMessageWriter() throws Throwable;

  /*********************************************************************************
   * Gets the current status of a CAN data channel.
   *
   * @return Channel status of the CAN data channel.
   */
  public abstract CanChannelStatus  GetStatus() throws Throwable;

}
