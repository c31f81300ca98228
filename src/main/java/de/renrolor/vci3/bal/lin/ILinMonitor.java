package de.renrolor.vci3.bal.lin;

import de.renrolor.vci3.IDisposable;

/*************************************************************************************
  Interface: ILinMonitor

  @see LinMonitor
*************************************************************************************/
/*************************************************************************************
 * Represents the VCI3 LIN in a LIN network (ILinMonitor).
 *
 * <p>To receive LIN messages, a data channel is needed in any case.<br>
 * The data channel itself can?t be created. Use ILinSocket. CreateMonitor on the
 * instance of LinSocket to create a LIN monitor.</p>
 *
 */
public interface ILinMonitor extends IDisposable
{
  /*********************************************************************************
   * Initializes LIN monitor.
   *
   * @param wRxFifoSize   : Number of messages in the receive FIFO.
   */
  public abstract void Initialize( short wRxFifoSize ) throws Throwable;

  /*********************************************************************************
   * Activates LIN monitor.
   */
  public abstract void Activate() throws Throwable;

  /*********************************************************************************
   * Deactivates LIN monitor.
   */
  public abstract void Deactivate() throws Throwable;

  /*********************************************************************************
   * Gets the message reader object of the LIN monitor.
   *
   * @return Message reader object of the LIN monitor.
   */
  public abstract ILinMessageReader GetMessageReader() throws Throwable;

  /*********************************************************************************
   * Gets the current status of a LIN monitor.
   *
   * @return Channel status of the LIN monitor.
   */
  public abstract LinMonitorStatus  GetStatus() throws Throwable;

}
