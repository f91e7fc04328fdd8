// Stand-in for the phone's Nokia UI API (a device that no registry serves): only what the reader uses.
package com.nokia.mid.ui;

//------------- class DeviceControl ----------------------------------------------------
public class DeviceControl {

    private static int level = -1;

    /**Set the light level; a change is printed on the console
    *@param		num Light number
    *@param		level Light level, 0 to 100
    */
    public static void setLights(int num, int level)
    {
        // Unlike the Nokia call, this only prints.
        if( DeviceControl.level!=level )
        {
            DeviceControl.level = level;
            System.out.println("light " + num + ": " + level);
        }
    } // setLights()
} // class DeviceControl
