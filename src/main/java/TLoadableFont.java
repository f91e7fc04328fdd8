import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

//------------- class TLoadableFont ----------------------------------------------------
public class TLoadableFont extends TFont {

    private int             fontIndex;
    private int             charHeight;

    private int[][]         glyphs;

    // file reading variables
    private DataInputStream dataIn;
    private InputStream stream;
    private int readPos, currentPart;

    /**TLoadableFont constructor
     *@param index Font index
     */
    public TLoadableFont( int index )
    {
        loadFont(index);
    } // TLoadableFont()

    /**TLoadableFont constructor
     */
    public TLoadableFont()
    {
        loadFont(0);
    } // TLoadableFont()

    /**Load font
     *@param index Font index
     */
    private void loadFont(int i)
    {
        // Glyphs are kept in 16 buckets chosen by the low four bits of the char code, and each
        // bucket is a flat list of records.
        glyphs = new int[16][];
        fontIndex = i;
        // Any read failure is swallowed, leaving later buckets null and charHeight possibly zero.
        try {
            charHeight = readValue(0);
            for( int j = 0; j < 16; j++ ) {
                i = readValue(1);
                glyphs[j] = new int[i];
                for( int k = 0; k < i; k++ )
                    glyphs[j][k] = readValue(1);
            }
            // Any value other than 0 or 1 closes the stream, so this call only ends reading.
            readValue(2);	
        }
        catch( Throwable t ) {
        
        }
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
        if( chr<' ' )
            return 0;
        int i = 0;
        int charWidth = 0;
        int bucket = chr & 0xf;
        // Each record is code, width, then width column words, so the step skips width+1 values
        // after the code was read with i++.
        for( ; i < glyphs[bucket].length - 1; i += glyphs[bucket][i] + 1 ) {
            if( glyphs[bucket][i++] == chr ) {
                charWidth = glyphs[bucket][i++];
                break;
            }
        }
        if( charWidth > 0 ) {
            if( !this.screenRotateEn ) {
                for( int j = 0; j < charWidth; j++ ) {
                    // Each column word holds one bit per row, lowest bit at the top; runs of set
                    // bits are drawn as single vertical rectangles.
                    int charPoint = glyphs[bucket][i++];
                    int length = 0;
                    int row = 0;
                    for( ; row < charHeight; row++ ) {
                        if( (charPoint & 1) != 0 )
                            length++;
                        else
                        if( length != 0 ) {
                            g.fillRect( x + j, (y + row) - length, 1, length );
                            length = 0;
                        }
                        charPoint >>= 1;
                    }
                    // A run that reaches the last row is flushed here, because the loop only draws
                    // when it finds a clear bit.
                    if( length != 0 )
                        g.fillRect( x + j, (y + row) - length, 1, length );
                }
            } else {
                for( int j = 0; j < charWidth; j++ ) {
                    int charPoint = glyphs[bucket][i++];
                    int length = 0;
                    int row = 0;
                    for( ; row < charHeight; row++ ) {
                        if( (charPoint & 1) != 0 )
                            length++;
                        else
                        if( length != 0 ) {
                            // In rotated mode rows run leftward from x and columns run downward
                            // from y.
                            g.fillRect( x - row, (y + j), length, 1 );
                            length = 0;
                        }
                        charPoint >>= 1;
                    }
                    if( length != 0 )
                        g.fillRect( x - row, (y + j), length, 1 );
                }
            }
        }
        // Returns 0 for control chars and for chars without a glyph, so the caller advances by
        // nothing.
        return charWidth;
    } // drawChar()

    /**Get character height
    *@return	Character height, pixels
    */
    public int getCharHeight()
    {
        return charHeight;
    } // getCharHeight()

    /**Returns char width
    *@param	c Char
    *@return	Char width
    */
    public int getCharWidth(char c)
    {
        // Uses the same record walk as drawChar and returns 0 when the char is not in its bucket.
        for( int i = 0, bucket = c & 0xf; i < glyphs[bucket].length - 1; i += glyphs[bucket][i] + 1 ) {
            if( glyphs[bucket][i++] == c ) {
                return glyphs[bucket][i];
            }
        }
        return 0;
    } // getCharWidth()

    /**Reads the next int of the font data, which is split into files of 2048 values each
    *@param mode 0 to restart reading, 1 to continue, any other value to close the stream
    *@return	Value read, or -1 after closing
    */
    private int readValue(int mode)
        throws IOException
    {
        switch(mode) {
            case 0:
                readPos = 0;
                currentPart = -1;
                break;

            case 1:
                break;

            default:
                dataIn.close();
                return -1;
        }
        // Font data is split into files of 2048 ints each, so readPos 2048 opens part 1 and
        // readPos 4095 is still in part 1.
        int n = readPos >> 11;
    
        // A new part file is opened only when readPos crosses a 2048 boundary; reading the first
        // value always opens part 0 because currentPart starts at -1.
        if( n != currentPart )
        {
            currentPart = n;
            if( dataIn != null )
                dataIn.close();
            // Part files are named by font index and part number, for example font 2 part 1 reads
            // "/font2p1.dat".
            stream = getClass().getResourceAsStream("/font" + fontIndex + "p" + n + ".dat");
            dataIn = new DataInputStream(stream);
        }
        readPos++;
        return dataIn.readInt();
    }
}// class TLoadableFont
