import javax.microedition.lcdui.Canvas;

//------------- interface TBookCanvasInit ----------------------------------------------
public interface TBookCanvasInit {

    /**Returns target Canvas object
    *@return		Canvas
    */
    public Canvas getCanvasA();

    /**isTouchScreen method
    *@return		<code>true</code> if touch screen is available
    */
    public boolean isTouchScreen();

    /**Set light intensity
    *@param		level Light level
    */
    public void setLightA(int level);

    /**Set calling MIDlet object
    *@param		midlet MIDlet object reference
    */
    public void setMidletA( TBookMIDlet midlet );

    /**Set fullscreen mode
    *@param		mode <code>true</code> for setting fullscreen mode
    */
    public void setScreenModeA( boolean mode );

} // interface TBookCanvasInit
