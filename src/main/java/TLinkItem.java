//------------- class TLinkItem --------------------------------------------------------
public class TLinkItem {

    // Member constants ---------------------------------------------------------------

    /**Unknown link type*/
    public static final int       UNKNOWN          = 0;
    /**Image link type*/
    public static final int       IMAGE            = 1;
    /**Image object link type*/
    public static final int       IMAGE_OBJECT     = 10;
    /**URL link type*/
    public static final int       URL              = 2;
    /**Phone link type*/
    public static final int       PHONE            = 3;
    /**SMS link type*/
    public static final int       SMS              = 4;
    /**Page label*/
    public static final int 	LABEL            = 5;
    /**Table of content link type*/
    public static final int 	TABLEOFCONTENT   = 6;
    /**File link type*/
    public static final int 	FILE             = 7;

    // Member variables ---------------------------------------------------------------
    public String data;
    public int    type;
    /**Link state*/
    private int state;
    /**Link item coordinates*/
    public int x;
    /**Link item coordinates*/
    public int y;

    /**TLinkItem constructor
    *@param data Link data
    */
    public TLinkItem( String data )
    {
        // The first char is a type tag and the rest is the link data; an empty string throws here.
        this.data = data.substring(1, data.length());
        this.type = TLinkItem.UNKNOWN;

        // Tags are case sensitive: 'i' is IMAGE and 'I' is IMAGE_OBJECT; unknown tags leave
        // UNKNOWN.
        switch( data.charAt(0) )
        {
            case 'i':
                this.type = TLinkItem.IMAGE;
                break;
            case 'I':
                this.type = TLinkItem.IMAGE_OBJECT;
                break;
            case 'h':
                this.type = TLinkItem.URL;
                break;
            case 'p':
                this.type = TLinkItem.PHONE;
                break;
            case 's':
                this.type = TLinkItem.SMS;
                break;
            case 'l':
                this.type = TLinkItem.LABEL;
                break;
            case 'T':
                this.type = TLinkItem.TABLEOFCONTENT;
                break;
            case 'f':
                this.type = TLinkItem.FILE;
                break;
        }
    } // TLinkItem()

    /**Returns list item string representation
    *@return String Item properties
    */
    public String toString()
    {
        return "link " + type + ": x=" + x + ",y=" + y + "; " + data;
    } // toString()

    /**Resets list item
    *@param x Item X coord
    *@param y Item Y coord
    *@param s Link state
    */
    public void update(int x, int y, int s)
    {
        this.x      = x;
        this.y      = y;
        this.state  = s;
    } // update()
}// class TLinkItem
