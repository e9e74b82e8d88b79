/*
 * Stand-in for CameraX's PreviewView: a view whose surface provider keeps the last preview frame
 * and draws it over the whole view.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import unnamed.CameraPreview

class PreviewView(context: Context) : View(context) {
    var frame: Bitmap? = null
        private set

    val surfaceProvider = CameraPreview.SurfaceProvider { bitmap ->
        frame?.recycle()
        frame = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        frame?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
    }
}
