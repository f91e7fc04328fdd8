/*
 * Loads a picture resource named by a link item and draws it either inline among text lines or as
 * a scrollable full-screen view, optionally turned 90 degrees for landscape. setScreen must supply
 * the target Graphics, area size, text direction and orientation before showImageInText draws,
 * while showFullImage takes its size from the clip of the Graphics it is given. Both drawing paths
 * go through loadImage, which keeps the last item so repeated calls do not reload. keyPressed
 * moves the offsets that showFullImage centred on a new image and uses on its next paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//------------- class TImage -----------------------------------------------------------
public class TImage {

    // Member constants ---------------------------------------------------------------
    private static final int MIN_OFFSET  = 0;
    /**
     * Pixels the full-screen view moves per arrow press.
     */
    private static final int SCROLL_STEP = 8;

    // Member variables ---------------------------------------------------------------
    private TLinkItem currentItem;
    /**
     * Target of showImageInText and drawFrame; only setScreen sets it.
     */
    private Graphics  screen;
    private Image     currentImage;
    /**
     * Area size: setScreen sets it for inline drawing, showFullImage overwrites it with its clip
     * size.
     */
    private int       clipHeight;
    private int       clipWidth;
    /**
     * Top-left of the full-screen image; negative once a larger image is scrolled.
     */
    private int       offsetX;
    private int       offsetY;
    /**
     * Space kept free when an inline image must be cut to fit.
     */
    private int       margin;
    /**
     * Raised by loadImage so the next showFullImage recentres the offsets, then cleared there.
     */
    private boolean   imageChanged;
    /**
     * When false, landscape keeps the picture upright and only lays it out sideways.
     */
    private boolean   rotatable;
    private boolean   rotated;
    private boolean   fromTop;

    /**TImage constructor
     *@param rotatable <code>true</code> if object is rotable
     *@param margin Margin width
     */
    public TImage( boolean rotatable, int margin )
    {
        this.rotatable = rotatable;
        this.margin = margin;
    } // TImage()

    /**Draw an image frame
     *@param left Left coord
     *@param top Top coord
     *@param width Width
     *@param height Height
     *@param lineHeight Text line height
     */
    private void drawFrame( int left, int top, int width, int height, int lineHeight )
    {
        // Outline and corner box are black; the plus sign is white, as 255<<16|255<<8|255 is
        // 0xFFFFFF.
        screen.setColor(0);

        if( !rotated )
        {
            screen.drawRect(left, top, width, height);
            if( width>10 )
            {
                // The box's right column meets the frame's right edge: with left 20 and width 100,
                // drawRect covers x 20 to 120 and the box 111 to 120.
                left=left+width-9;
                screen.fillRect(left, top, 10, 10);
                screen.setColor(255<<16|255<<8|255);
                screen.fillRect(left+4, top+2, 2, 6);
                screen.fillRect(left+2, top+4, 6, 2);
            }
        }
        else
        {
            // Here left is the right edge of the turned image, so the frame extends leftward and
            // the box sits at its bottom-right corner.
            screen.drawRect(left-width, top, width, height);
            if( width>10 )
            {
                left=left-9;
                top=top+height-9;
                screen.fillRect(left, top, 10, 10);
                screen.setColor(255<<16|255<<8|255);
                screen.fillRect(left+4, top+2, 2, 6);
                screen.fillRect(left+2, top+4, 6, 2);
            }
        }
    } // drawFrame()

    /**Process key pressed
     *@param keyCode Pressed key code
     *@param gameCode Corresponding game action
     *@return	<code>true</code> if key pressed
     */
    public boolean keyPressed( int keyCode, int gameCode )
    {
        int extentX;
        int extentY;
        boolean ret=false;

        if( currentImage!=null )
        {
            // A turned image's on-screen width is its height and vice versa.
            if( rotated && rotatable )
            {
                extentX = currentImage.getHeight();
                extentY = currentImage.getWidth();
            }
            else
            {
                extentX = currentImage.getWidth();
                extentY = currentImage.getHeight();
            }

            // Each of the four directions returns true even when nothing moves; other keys return
            // false. Up and left move the image while its top or left edge is off screen, and the
            // last step may pass zero by up to 7 pixels.
            switch(gameCode)
            {
            case Canvas.UP:
                ret = true;
                if( offsetY<0 )
                {
                    offsetY+=SCROLL_STEP;
                }
                break;

            case Canvas.LEFT:
                ret = true;
                if( offsetX<0 )
                {
                    offsetX+=SCROLL_STEP;
                }
                break;

            case Canvas.RIGHT:
                ret = true;
                // With clipWidth 240 and extent 400 centred at -80, 320 > 240, so RIGHT makes the
                // offset -88.
                if( offsetX+extentX>clipWidth )
                {
                    offsetX-=SCROLL_STEP;
                }

                break;

            case Canvas.DOWN:
                ret = true;
                if( offsetY+extentY>clipHeight )
                {
                    offsetY-=SCROLL_STEP;
                }
                break;
            }
        }

        return ret;
    } // keyPressed()

    /**Loads a new (or current) image
    *@param		item Link item containing new image
    *@return	<code>true</code> if image loaded successfully
    */
    private boolean loadImage( TLinkItem item )
    {
        // The same item object reuses the held image and leaves imageChanged alone, so the view is
        // not recentred.
        if( currentItem==item )
        {
            return true;
        }

        try
        {
            // Any exception, such as a missing resource, returns false and keeps the previous item
            // and image.
            currentImage = Image.createImage("/" + item.data);
            imageChanged = true;

            if (currentImage==null)
            {
                return false;
            }

            currentItem = item;
            imageChanged = true;
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    } // loadImage()

    /**Set target graphics object and unrotated image size
    *@param		g Graphics object
    *@param		cWidth Unrotated image width
    *@param		cHeight Unrotated image height
    *@param		top <code>true</code> if text is drawn from top of screen
    *@param		rotated <code>true</code> if landscape mode
    */
    public void setScreen( Graphics g, int cWidth, int cHeight, boolean top, boolean rotated )
    {
        // Every value stored here is read by showImageInText.
        screen     = g;
        clipWidth  = cWidth;
        clipHeight = cHeight;
        fromTop    = top;
        this.rotated = rotated;
    } // setScreen()

    /**Show, place and scroll image full screen
     *@param		g Graphics object
     *@param		item Link item containing new image
     */
    public void showFullImage( Graphics g, TLinkItem item )
    {
        int viewWidth;
        int viewHeight;
        int barWidth;
        int barHeight;
        int barX;
        int barY;

        // The image is painted on a white fill of the whole clip.
        clipWidth  = g.getClipWidth();
        clipHeight = g.getClipHeight();
        if( loadImage(item) )
        {
            g.setColor(255<<16|255<<8|255);
            g.fillRect(0,0,clipWidth,clipHeight);

            if( imageChanged )
            {
                // Subtraction binds before the shift: clip 240 and extent 400 give (240-400)>>1 =
                // -80.
                if( rotated && rotatable )
                {
                    offsetX = clipWidth  - currentImage.getHeight() >> 1;
                    offsetY = clipHeight - currentImage.getWidth()  >> 1;
                }
                else
                {
                    offsetX = clipWidth  - currentImage.getWidth()  >> 1;
                    offsetY = clipHeight - currentImage.getHeight() >> 1;
                }
                imageChanged = false;
            }

            // With a TOP|LEFT anchor the turned image's bounding box, height wide by width tall,
            // starts at the offsets.
            if( rotated && rotatable )
            {
                g.drawRegion(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(),
                             Sprite.TRANS_ROT90, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage(currentImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            }

            // scroll bars
            if( rotated && rotatable )
            {
                // A 1/16 scale map: a green box the image's size 2 px from the left and 4 px above
                // the bottom, and a black view outline shifted by minus the offset. A 600 px tall
                // image in a 320 px clip gives a box 37 high at y 279; offsetY -140 gives barY -9,
                // so the outline starts at 288.
                viewWidth  = clipWidth     >> 4;
                viewHeight = clipHeight    >> 4;
                barWidth   = currentImage.getHeight() >> 4;
                barHeight  = currentImage.getWidth()  >> 4;
                barX       = offsetX >> 4;
                barY       = offsetY >> 4;

                g.setColor(0x00FF00);
                g.fillRect(2, clipHeight - barHeight - 4, barWidth, barHeight);

                g.setColor(0);
                g.drawRect(2 - barX,clipHeight - barHeight - 4 - barY, viewWidth, viewHeight);
            }
            else
            {
                viewWidth  = clipWidth     >> 4;
                viewHeight = clipHeight    >> 4;
                barWidth   = currentImage.getWidth()  >> 4;
                barHeight  = currentImage.getHeight() >> 4;
                barX       = offsetX >> 4;
                barY       = offsetY >> 4;

                g.setColor(0x00FF00);
                g.fillRect(2, clipHeight - barHeight - 4, barWidth, barHeight);

                g.setColor(0);
                g.drawRect(2 - barX,clipHeight - barHeight - 4 - barY, viewWidth, viewHeight);
            }
        }
    } // showFullImage()

    /**Show image in text
     *@param		x X coord
     *@param		y Y coord
     *@param		l Text line height
     *@param		item Link item containing new image
     *@return		Number of text lines taken by the image
     */
    public int showImageInText( int x, int y, int l, TLinkItem item )
    {
        Image imageToDraw;
        int lines;
        int imgw;
        int imgh;

        // A failed load draws nothing and reports 0 lines; l must be positive since it divides.
        if( loadImage(item) )
        {
            if( !rotated )
            {
                imgw    = currentImage.getWidth();
                imgh    = currentImage.getHeight();
                imageToDraw = currentImage;

                // Too large: width becomes clipWidth minus margin, height follows the aspect ratio
                // capped at three lines. The original is drawn unscaled at 0,0 into the new
                // mutable image, so only its top-left part is kept; both sizes must be positive or
                // createImage throws.
                if( imgw+margin>clipWidth || imgh+margin>clipHeight )
                {
                    imgw = clipWidth-margin;
                    imgh = imgw * currentImage.getHeight() / currentImage.getWidth();
                    if( imgh>l*3 )
                    {
                        imgh = l*3;
                    }
                    imageToDraw = Image.createImage(imgw, imgh);
                    imageToDraw.getGraphics().drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                // The passed x is replaced by a centred position, or 0 if wider.
                if( imgw<=clipWidth )
                {
                    x = clipWidth-imgw >> 1;
                }
                else
                {
                    x = 0;
                }

                // Height rounded up to whole lines, offset half the spare space: l 16 and imgh 40
                // give 3 lines and offset (48-40)>>1 = 4.
                lines = imgh/l + (imgh%l>0 ? 1 : 0);
                int offset = (lines*l-imgh)>>1;

                // From the top, the image moves down by offset if it still ends inside the area;
                // otherwise it is lifted so its bottom meets the bottom of line y, less offset
                // when there is room above.
                if( fromTop )
                {
                    if( y+imgh<clipHeight )
                    {
                        y+=offset;
                    }
                }
                else
                {
                    if( y-imgh>l )
                    {
                        y=y-imgh+l-offset;
                    }
                    else
                    {
                        y=y-imgh+l;
                    }
                }

                screen.drawImage(imageToDraw, x, y, Graphics.TOP | Graphics.LEFT);
                // The drawn corner, 3 px inward, is stored back into the item.
                item.x=x+3;
                item.y=y+3;

                if( currentImage!=imageToDraw )
                {
                    drawFrame(x, y, imgw, imgh, l);
                }
            }
            else
            {
                if( rotatable )
                {
                    imgw    = currentImage.getWidth();
                    imgh    = currentImage.getHeight();
                    imageToDraw = currentImage;

                    // Turned, the image's width runs down the screen, so width is tested against
                    // clipHeight and height against clipWidth.
                    if( imgw+margin>clipHeight || imgh+margin>clipWidth )
                    {
                        imgw = clipHeight-margin;
                        imgh = imgw * currentImage.getHeight() / currentImage.getWidth();
                        if( imgh>l*3 )
                        {
                            imgh = l*3;
                        }
                        imageToDraw = Image.createImage(imgw, imgh);
                        imageToDraw.getGraphics().drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    if( imgw<=clipHeight )
                    {
                        y = clipHeight-imgw >> 1;
                    }
                    else
                    {
                        y = 0;
                    }

                    // Lines are counted along x from imgh, the on-screen width.
                    lines = imgh/l + (imgh%l>0 ? 1 : 0);
                    int offset = (lines*l-imgh)>>1;

                    // x is the right edge because of the TOP|RIGHT anchor: from the top it moves
                    // left by offset with more than a line of room; otherwise it moves right by
                    // imgh minus a line, plus offset if it still ends inside.
                    if( fromTop )
                    {
                        if( x-imgh>l )
                        {
                            x -= offset;
                        }
                    }
                    else
                    {
                        if( x+imgh<clipWidth )
                        {
                            x = x+imgh-l+offset;
                        }
                        else
                        {
                            x = x + imgh - l;
                        }
                    }

                    screen.drawRegion(imageToDraw, 0, 0, imageToDraw.getWidth(), imageToDraw.getHeight(),
                                      Sprite.TRANS_ROT90, x, y, Graphics.TOP | Graphics.RIGHT);
                    item.x=x-3;
                    item.y=y+3;

                    if( currentImage!=imageToDraw )
                    {
                        // On-screen width imgh and height imgw; with rotated set the frame extends
                        // leftward from x.
                        drawFrame(x, y, imgh, imgw, l);
                    }
                }
                else
                {
                    //standard mode drawing for landscape
                    imgw        = currentImage.getWidth();
                    imgh        = currentImage.getHeight();
                    imageToDraw = currentImage;

                    // Upright but laid out sideways: height is cut to clipHeight minus margin,
                    // width follows the aspect ratio capped at three lines.
                    if( imgh+margin>clipHeight || imgw+margin>clipWidth )
                    {
                        imgh = clipHeight-margin;
                        imgw = imgh * currentImage.getWidth() / currentImage.getHeight();
                        if( imgw>l*3 )
                        {
                            imgw = l*3;
                        }
                        imageToDraw = Image.createImage(imgw, imgh);
                        imageToDraw.getGraphics().drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    if( imgh<=clipHeight )
                    {
                        y = clipHeight-imgh >> 1;
                    }
                    else
                    {
                        y = 0;
                    }

                    // Lines are counted along x from imgw, with x again the right edge.
                    lines = imgw/l + (imgw%l>0 ? 1 : 0);
                    int offset = (lines*l-imgw)>>1;

                    if( fromTop )
                    {
                        if( x-imgw>l )
                        {
                            x -= offset;
                        }
                    }
                    else
                    {
                        if( x+imgw<clipWidth )
                        {
                            x = x+imgw-l+offset;
                        }
                        else
                        {
                            x = x + imgw - l;
                        }
                    }

                    screen.drawImage(imageToDraw, x, y, Graphics.TOP | Graphics.RIGHT);

                    item.x=x-3;
                    item.y=y+3;

                    if( currentImage!=imageToDraw )
                    {
                        drawFrame(x, y, imgw, imgh, l);
                    }
                }
            }
        }
        else
        {
            return 0;
        }
        return lines;
    } // showImageInText()
}// class TImage
