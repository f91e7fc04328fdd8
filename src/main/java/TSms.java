/*
 * Sends a text message on a background thread and reports the outcome to the midlet. sendSms
 * splits "address:text" at the first colon, starts a thread on run and waits until run has copied
 * both fields; run sends through one connection opened on first use and kept, then calls update
 * with 1 on success or -1 on any exception.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

//------------- class TSms -------------------------------------------------------------
public class TSms implements Runnable {

    private TBookMIDlet midlet;
    private MessageConnection connection;
    private String   scheme = "sms://";
    private String   address;
    private String   message;
    private String   port;
    private Thread   thread;

    public TSms( TBookMIDlet midlet )
        throws IOException
    {
        port = ":6535";
        this.midlet = midlet;
    } // TSms()

    /**Sends the SMS in a background thread
     */
    public void run()
    {
        // Takes its own copy of the address and message; sendSms waits for it before the next send.
        String address, message;
        synchronized (this)
        {
            address = this.address;
            message = this.message;
            notify();
        }
        String error = scheme + address + port + ":" + message;
        try
        {
            Thread.sleep(500);
            if (connection == null)
            {
                // Opened with no address, so each message carries its own destination.
                connection = (MessageConnection) Connector.open(scheme + port);
            }
            Thread.sleep(500);

            TextMessage txtmsg = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            txtmsg.setAddress(scheme + address+port);
            txtmsg.setPayloadText(message);

            connection.send(txtmsg);
            Thread.sleep(500);
            midlet.update( 1 );     // no error
        }
        catch (Exception e)
        {
            error = "SMS error:" + error + ", " + e.getMessage();
            System.err.println(error);
            midlet.update( -1 );
        }
    } // run()

    /**Send SMS
     *@param msg SMS message content
     */
    public synchronized void sendSms( String msg )
    {
        // With no colon, or one at index 0, nothing is sent and no update is reported.
        int index = msg.indexOf(":");   
        if( index > 0 )
        {
            message = msg.substring(index + 1);
            address = msg.substring(0, index);

            thread = new Thread(this);
            thread.start();
            // Waiting releases the lock run needs, so run copies the fields and notifies before
            // this returns.
            try { wait(); } catch (InterruptedException e) {}
        }
    } // sendSms()

}// class TSms
