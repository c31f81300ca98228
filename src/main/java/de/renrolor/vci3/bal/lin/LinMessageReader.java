package de.renrolor.vci3.bal.lin;

import de.renrolor.jni.CMalloc;
import de.renrolor.jni.CPointer;
import de.renrolor.vci3.bal.FifoReader;

/**
 * This class is used to read LIN messages from a LIN message queue.
 */
public class LinMessageReader
  extends FifoReader implements ILinMessageReader
{
  /**
   * Constructor to initialize the object by a C pointer.
   * 
   * @param pCInterface A C-pointer to an interface which is initialized by
   *            <code>CMalloc</code> as dynamic memory on the local heap.
   * @throws Throwable If any error occurs.
   */
  protected
    LinMessageReader(CMalloc pCInterface)
    throws Throwable
  {
    super(pCInterface);
  }

  /**
   * Final cleanup of object.
   * 
   * @throws Throwable If object cannot cleaned.
   * @see Object#finalize()
   */
  protected void
    finalize()
    throws Throwable
  {
    // final cleanup of object
    try
    {
      // super.finalize runs even if Dispose throws.
      Dispose();
    } finally
    {
      super.finalize();
    }
  }

  /**
   * Final cleanup of object.
   * 
   */
  public void
    Dispose ()
    throws Throwable
  {
    // final cleanup of object
    super.Dispose ();
  }

  /**
   * Read the next LIN message from the queue.
   * 
   * @return The next LIN message or null if no LIN messages available.
   * @throws Throwable If an internal problem occurs.
   * @see #ReadMessage(LinMessage)
   */
  public LinMessage
    ReadMessage()
    throws Throwable
  {
    // Passing null makes the read allocate a new LinMessage.
    return (ReadMessage (null));
  }

  /**
   * Read the next LIN message from the queue.
   * <p>
   * If a LIN message is passed, the message is assigned with the message data from the queue.<br>
   * If no LIN message is passed, a new message is created and initialized with the message data from the queue.
   * 
   * @param pMessage A LIN message or null.
   * @return A LIN message or null if no LIN messages available.
   * @throws Throwable If an internal problem occurs.
   * @see #ReadMessage()
   */
  public LinMessage
    ReadMessage(LinMessage pMessage)
    throws Throwable
  {
    LinMessage oNewMessage = null;
    CPointer pCMessage = null;
    
    // The object monitor serializes callers of this reader; Lock and Unlock around the queue
    // access are paired in finally even when reading fails.
    synchronized (this)
    {
      try
      {
        super.Lock ();
        // A null result means the queue is empty, and null is then returned.
        pCMessage = super.AcquireRead (); 
        if (pCMessage != null)
        {
          try
          {
            if (pMessage == null)
            {
              oNewMessage = new LinMessage (pCMessage);
            } else
            {
              oNewMessage = pMessage;
              oNewMessage.fromCPointer (pCMessage);
            }
          }
          finally
          {
           // The read entry is released even when the message is not a data message and
           // fromCPointer throws; the IllegalArgumentException still reaches the caller.
           super.ReleaseRead ();
          }
        }
      } finally
      {
        super.Unlock ();
      }
    }
    return oNewMessage;
  }

}
