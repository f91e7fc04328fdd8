// Stand-in for the phone's SMS network (a device that no registry serves): MicroEmulator opens
// "sms://" through this class; a sent text message is printed on the console.
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

//------------- class Connection -------------------------------------------------------
public class Connection implements MessageConnection, ClosedConnection {

    /**Opens the connection
    *@param		name Connection address, such as sms://:6535
    *@return	This connection
    */
    public javax.microedition.io.Connection open(String name)
    {
        return this;
    } // open()

    /**Makes a new text message
    *@param		type Message type
    *@return	Message keeping its address and payload
    */
    public Message newMessage(String type)
    {
        return new TextMessage() {
            private String address, text;
            public String getAddress() { return address; }
            public void setAddress(String a) { address = a; }
            public Date getTimestamp() { return null; }
            public String getPayloadText() { return text; }
            public void setPayloadText(String t) { text = t; }
        };
    } // newMessage()

    /**Sends a message: prints its address and text
    *@param		msg Text message
    */
    public void send(Message msg)
    {
        System.out.println("SMS to " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText());
    } // send()

    /**
     * WMA returns a message here, not null.
     */
    public Message newMessage(String type, String address) { return null; }
    public int numberOfSegments(Message msg) { return 1; }
    /**
     * WMA's receive blocks until a message arrives.
     */
    public Message receive() { return null; }
    public void setMessageListener(MessageListener l) { }
    public void close() { }
} // class Connection
