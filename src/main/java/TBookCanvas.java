import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//------------- class TBookCanvas ------------------------------------------------------
public class TBookCanvas extends Canvas implements TBookCanvasInit {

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
        // Reports whether the device delivers pointer events.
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
            // Passes both the raw key code and its game action, so the handler can use either.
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
        // not supported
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
        // Full screen mode is set through the standard Canvas call.
        this.setFullScreenMode(mode);
    } // setScreenModeA()
} // class TBookCanvas
