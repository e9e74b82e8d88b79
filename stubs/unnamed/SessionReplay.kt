// Stand-in for the analytics SDK's Android session replay integration (a screenshot of the root view
// with the text masked) and the API callback generator that one replay task hands entries to.
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class MaskedBitmap(val masked: Bitmap)

interface CaptureCallback {
    fun onSuccess(bitmap: Bitmap)
}

open class SessionReplayIntegration(val config: PostHogConfigImpl) {
    private val mask = Paint().apply { color = Color.BLACK }

    /** Draws the root view into a bitmap and paints over each text view while texts are masked; null for an empty view. */
    open fun planAction(root: View, callback: CaptureCallback): MaskedBitmap? {
        if (root.width <= 0 || root.height <= 0) return null
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        if (config.sessionReplayConfig.maskAllTexts) maskTexts(root, root, canvas)
        return MaskedBitmap(bitmap)
    }

    private fun maskTexts(root: View, view: View, canvas: Canvas) {
        if (view is TextView) {
            val bounds = Rect()
            view.getDrawingRect(bounds)
            if (root is ViewGroup && root !== view) root.offsetDescendantRectToMyCoords(view, bounds)
            canvas.drawRect(bounds, mask)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) maskTexts(root, view.getChildAt(i), canvas)
        }
    }
}

class ServerResponse

class ResponseState

/** Takes the API's callback entries, in order. */
class ApiCallbackGenerator {
    val entries = mutableListOf<Map.Entry<*, *>>()

    fun handleEntry(response: ServerResponse, previous: ServerResponse, state: ResponseState, previousState: ResponseState, entry: Map.Entry<*, *>) {
        entries.add(entry)
    }
}
