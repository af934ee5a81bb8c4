package com.dravinex.camera.webrtc

/**
 * Turns raw USB camera frames into the layouts the WebRTC buffers take.
 */
object FrameConverter {

    /**
     * Packed YUYV (Y0 U Y1 V for every two pixels) to the three I420 planes: Y of width x height
     * (stride width), U and V of width/2 x height/2 (stride width/2). Each chroma sample is the
     * average of the two rows it covers.
     */
    fun convertYUYVToI420(yuyv: ByteArray, width: Int, height: Int): Triple<ByteArray, ByteArray, ByteArray> {
        val chromaWidth = width / 2
        val chromaHeight = height / 2
        val rowBytes = width * 2
        val y = ByteArray(width * height)
        val u = ByteArray(chromaWidth * chromaHeight)
        val v = ByteArray(chromaWidth * chromaHeight)

        for (row in 0 until height) {
            val src = row * rowBytes
            for (col in 0 until width) {
                y[row * width + col] = yuyv[src + col * 2]
            }
        }
        for (row in 0 until chromaHeight) {
            val top = row * 2 * rowBytes
            val bottom = top + rowBytes
            for (col in 0 until chromaWidth) {
                val i = col * 4
                u[row * chromaWidth + col] =
                    (((yuyv[top + i + 1].toInt() and 0xFF) + (yuyv[bottom + i + 1].toInt() and 0xFF)) / 2).toByte()
                v[row * chromaWidth + col] =
                    (((yuyv[top + i + 3].toInt() and 0xFF) + (yuyv[bottom + i + 3].toInt() and 0xFF)) / 2).toByte()
            }
        }
        return Triple(y, u, v)
    }

    /**
     * A frame too short for YUYV and not NV21-sized, as NV21 (width x height luma, then the
     * interleaved V/U plane): its bytes are kept as far as they go, missing luma is black and
     * missing chroma is neutral (128), extra bytes are dropped.
     */
    fun convertToNV21(data: ByteArray, width: Int, height: Int): ByteArray {
        val lumaSize = width * height
        val nv21 = ByteArray(lumaSize + lumaSize / 2)
        val copied = minOf(data.size, nv21.size)
        System.arraycopy(data, 0, nv21, 0, copied)
        if (copied < nv21.size) {
            nv21.fill(128.toByte(), maxOf(copied, lumaSize), nv21.size)
        }
        return nv21
    }
}
