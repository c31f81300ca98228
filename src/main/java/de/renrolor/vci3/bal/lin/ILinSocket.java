package de.renrolor.vci3.bal.lin;

import de.renrolor.vci3.bal.BalSocketInfo;
import de.renrolor.vci3.bal.IBalResource;

/*************************************************************************************
  Interface: ILinSocket

  @see LinSocket
*************************************************************************************/
/*************************************************************************************
 * Represents the VCI3 LIN in a LIN network (ILinSocket).
 *
 * <p>To control a LIN device and it't LIN network and to send and receive LIN messages,
 * a socket object is needed.<br>
 * The socket itself can's be created. Use IBalObject. OpenSocket on the bal object
 * (client) to open a socket.</p>
 *
 * @see       LinSocket
 */
public interface ILinSocket extends IBalResource
{
  /*********************************************************************************
   * Gets the current socket status of the LIN network.
   *
   * @return IPS socket info of the socket.
   */
  public abstract BalSocketInfo GetSocketInfo() throws Throwable;

  /*********************************************************************************
   * Gets the socket capabilities/features of the LIN device and it't LIN network.
   *
   * @return LIN capabilities of the socket.
   */
  public abstract LinCapabilities GetCapabilities() throws Throwable;

  /*********************************************************************************
   * Gets the current status of the LIN network.
   *
   * @return LIN connection status.
   */
  public abstract LinLineStatus GetLineStatus() throws Throwable;


  /*********************************************************************************
   * Creates a LIN monitor object.
   *
   * @param bTerminate : Specifies whether the LIN network will be terminated or not.
   * @return LIN monitor object.
   */
  public abstract ILinMonitor CreateMonitor( boolean bTerminate ) throws Throwable;

}
