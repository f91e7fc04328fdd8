import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//------------- class TFont ------------------------------------------------------------
public class TFont {

    // Member variables ---------------------------------------------------------------
    private Font font;
    private int fontIndex;
    private int fontParams[] = {
        0, Font.STYLE_PLAIN, Font.SIZE_SMALL,
        0, Font.STYLE_BOLD,  Font.SIZE_SMALL,
        0, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
        0, Font.STYLE_BOLD,  Font.SIZE_MEDIUM,
        0, Font.STYLE_PLAIN, Font.SIZE_LARGE,
        0, Font.STYLE_BOLD,  Font.SIZE_LARGE,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_SMALL,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_LARGE };

    // properties
    protected boolean screenRotateEn;

    /**TFont constructor
     *@param index Font index
     */
    public TFont( int index )
    {
        loadFont(index);
    } // TFont()

    /**TFont constructor
     */
    public TFont()
    {
        loadFont(0);
    } // TFont()

    /**Load font
     *@param index Font index
     */
    private void loadFont( int index )
    {
        fontIndex = index;
        // Each font takes three entries (face, style, size), so index 3 reads entries 9 to 11,
        // giving plain medium, face 0; indexes 0 to 11 are valid.
        index*=3;
        font = Font.getFont(fontParams[index], fontParams[index+1], fontParams[index+2]);
    } // loadFont()

    /**Draws the symbol on screen
     *@param g Target graphics object
     *@param x X coord
     *@param y Y coord
     *@param chr Symbol code
     *@return	Symbol width
     */
    public int drawChar( Graphics g, int x, int y, char chr )
    {
        // Characters below space are not drawn and have no width.
        if( chr<' ' )
        {
            return 0;
        }

        g.setFont(font);
        g.drawChar(chr, x, y, Graphics.TOP | Graphics.LEFT);

        return font.charWidth(chr);
    } // drawChar()

    /**Get character height
     *@return	Character height, pixels
     */
    public int getCharHeight()
    {
        return font.getHeight();
    } // getCharHeight()

    /**Returns char width
     *@param	c Char
     *@return	Char width
     */
    public int getCharWidth( char c )
    {
        return font.charWidth(c);
    } // getCharWidth()

    /**Set screen rotation position (portrait or landscape)
     *@param		en <code>true</code> for setting landscape orientation
     */
    public void setScreenRotate( boolean en )
    {
        // Stored for subclasses that draw rotated glyphs; this class draws upright whatever the
        // value.
        screenRotateEn = en;
    } // setScreenRotate()
}// class TFont
