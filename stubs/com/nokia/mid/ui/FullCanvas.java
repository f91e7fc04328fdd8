// Stand-in for the phone's Nokia UI API (a device that no registry serves): only what the reader uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

//------------- class FullCanvas -------------------------------------------------------
public abstract class FullCanvas extends Canvas {

    /**FullCanvas constructor: a canvas that takes the whole screen
    */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    } // FullCanvas()
} // class FullCanvas
