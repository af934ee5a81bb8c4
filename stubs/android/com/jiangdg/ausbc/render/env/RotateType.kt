// Stand-in for AUSBC's com.jiangdg.ausbc.render.env.RotateType: the USB camera library (AUSBC) is not served by any registry, and a USB camera is a device.
package com.jiangdg.ausbc.render.env

enum class RotateType { ANGLE_0 }
