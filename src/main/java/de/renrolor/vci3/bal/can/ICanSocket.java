package de.renrolor.vci3.bal.can;

import de.renrolor.vci3.bal.BalSocketInfo;
import de.renrolor.vci3.bal.IBalResource;

/*************************************************************************************
  Interface: ICanSocket

  @see CanSocket

*************************************************************************************/
/*************************************************************************************
 * Represents the VCI3 CAN-capable LIN in a CAN network (ICanSocket).
 *
 * <p>To control a CAN-capable LIN and it's CAN network and to send and receive CAN
 * messages, a socket object is needed.<br>
 * The socket itself can's be created. Use IBalObject. OpenSocket on the bal object
 * (client) to open a socket.</p>
 *
 */
public interface ICanSocket extends IBalResource
{
  /*********************************************************************************
   * Gets the current socket status of the CAN-capable LIN and it's CAN network.
   *
   * @return IPS socket info of the socket.
   */
  public abstract BalSocketInfo GetSocketInfo() throws Throwable;

  /*********************************************************************************
   * Gets the socket capabilities of the CAN-capable LIN and it's CAN network.
   *
   * @return CAN capabilities of the socket.
   */
  public abstract CanCapabilities GetCapabilities() throws Throwable;

  /*********************************************************************************
   * Gets the current status of the CAN-capable LIN's CAN connection.
   *
   * @return CAN connection status.
   */
  public abstract CanLineStatus GetLineStatus() throws Throwable;


  /*********************************************************************************
   * Creates a CAN channel object.
   *
   * @param bCyclic : Specifies whether the channel can send cyclically or not.
   * @return CAN data channel object.
   */
  public abstract ICanChannel CreateChannel( boolean bCyclic ) throws Throwable;

}
