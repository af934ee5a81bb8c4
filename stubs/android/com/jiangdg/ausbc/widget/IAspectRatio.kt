// Stand-in for AUSBC's com.jiangdg.ausbc.widget.IAspectRatio: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
package com.jiangdg.ausbc.widget

/** A view a camera preview can be drawn into. */
interface IAspectRatio
