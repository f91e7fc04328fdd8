import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TBookN2Canvas extends Canvas implements TBookCanvasInit {

    /**
     * Stays null until setMidletA, and every event is dropped until then.
     */
    private TBookMIDlet midlet;

    /**Returns target Canvas object
    *@return		Canvas
    */
    public Canvas getCanvasA() {
        return this;
    } // getCanvasA()

    /**isTouchScreen method
    *@return		<code>true</code> if touch screen is available
    */
    public boolean isTouchScreen() {
        return hasPointerEvents();
    } // isTouchScreen()

    /**Process key pressed
    *@param		keyCode Pressed key code
    */
    public void keyPressed(int keyCode)
    {
        // Events arriving before setMidletA are ignored.
        if( midlet!=null )
        {
            midlet.keyPressed(keyCode, getGameAction(keyCode));
        }
    } // keyPressed()

    /**Screen repainting method
    *@param		g Target graphics object
    */
    public void paint(Graphics g)
    {
        // Before setMidletA nothing is painted.
        if( midlet!=null )
        {
            midlet.paint( g );
        }
    } // paint()

    /**Pointer drag event handling
    *@param		x X coord
    *@param		y Y coord
    */
    public void pointerDragged(int x, int y)
    {
        if( midlet!=null )
        {
            midlet.pointerDragged( x, y );
        }
    } // pointerDragged()

    /**Pointer pressed event handling
    *@param		x X coord
    *@param		y Y coord
    */
    public void pointerPressed(int x, int y)
    {
        if( midlet!=null )
        {
            midlet.pointerPressed( x, y );
        }
    } // pointerPressed()

    /**Set light intensity
    *@param		level Light level
    */
    public void setLightA(int level)
    {
        // Sets light 0 to the given level through the device control class.
        DeviceControl.setLights(0, level);
    } // setLightA()

    /**Set calling MIDlet object
    *@param		midlet MIDlet object reference
    */
    public void setMidletA( TBookMIDlet midlet )
    {
        // All events and painting go to this midlet from now on.
        this.midlet = midlet;
    } // setMidletA()

    /**Set fullscreen mode
    *@param		mode <code>true</code> for setting fullscreen mode
    */
    public void setScreenModeA( boolean mode )
    {
        // Unlike the other device canvas, this one can switch full screen mode.
        this.setFullScreenMode(mode);
    } // setScreenModeA()
} // class TBookN2Canvas
