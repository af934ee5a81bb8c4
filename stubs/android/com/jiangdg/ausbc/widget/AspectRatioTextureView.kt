// Stand-in for AUSBC's com.jiangdg.ausbc.widget.AspectRatioTextureView: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
package com.jiangdg.ausbc.widget

import android.content.Context
import android.view.TextureView

/** The TextureView a camera preview is shown in. */
class AspectRatioTextureView(context: Context) : TextureView(context), IAspectRatio
