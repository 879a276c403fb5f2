/*
 * Draws red four-sided outlines over a camera preview for one QR code and any number of detected
 * rectangles, whose corners arrive in image pixel coordinates. setOverlays stores the points, the
 * rotation and the image size, then invalidates the view. onDraw then maps each corner through
 * imageToCanvas and joins the corners in order. imageToCanvas reads canvas0, which onDraw assigns,
 * so it only works once a draw has happened.
 */
package org.syriren.app.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

class CameraOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {
    var imageWidth: Int = 0
    var imageHeight: Int = 0
    var rotationDegrees = 0
    var qrRect: Array<Point>? = null
    var rects: List<RectDetector.RectInfo>? = null
    var canvasTransformMatrix: Matrix? = null
    /**
     * Set on every onDraw. Calling imageToCanvas before the first draw throws
     * UninitializedPropertyAccessException.
     */
    lateinit var canvas0: Canvas

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint()
        paint.color = Color.RED
        paint.strokeWidth = 4f
        canvas0 = canvas
        // The QR array needs at least four points. Points 0 to 3 are joined in order, and the last
        // line closes back to p0.
        qrRect?.let {
            val p0 = imageToCanvas(it[0])
            val p1 = imageToCanvas(it[1])
            val p2 = imageToCanvas(it[2])
            val p3 = imageToCanvas(it[3])

            canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint)
            canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint)
            canvas.drawLine(p2.x, p2.y, p3.x, p3.y, paint)
            canvas.drawLine(p3.x, p3.y, p0.x, p0.y, paint)
        }
        rects?.let {
            for (i in rects!!.indices) {
                // Each RectInfo must have non-null corners with at least four entries, or the !!
                // operators throw.
                val p0 = imageToCanvas(rects!![i].corners!![0])
                val p1 = imageToCanvas(rects!![i].corners!![1])
                val p2 = imageToCanvas(rects!![i].corners!![2])
                val p3 = imageToCanvas(rects!![i].corners!![3])

                canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint)
                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint)
                canvas.drawLine(p2.x, p2.y, p3.x, p3.y, paint)
                canvas.drawLine(p3.x, p3.y, p0.x, p0.y, paint)
            }
        }
    }

    /**
     * Rotates the point into the upright frame, then scales it by the width ratio alone. Example:
     * a canvas of 1080x1920 and an image of 480x640 give scale 2.25, so a 1440 px image height and
     * a vertical offset of (1920-1440)/2 = 240.
     */
    fun imageToCanvas(p: Point) : PointF {
        // Transforms image coordinates to canvas coordinates.
        val scale = canvas0.width.toFloat() / imageWidth

        var x = p.x
        var y = p.y
        // imageWidth is already swapped for 90 and 270, so at 90 the point (10, 20) becomes
        // (imageWidth-20, 10). Any other rotation value leaves the point unchanged.
        if (rotationDegrees == 90) {
            x = imageWidth - p.y
            y = p.x
        } else if (rotationDegrees == 180) {
            x = imageWidth - p.x
            y = imageHeight - p.y
        } else if (rotationDegrees == 270) {
            x = p.y
            y = imageHeight - p.x
        }

        // Centers the image vertically on the canvas.
        return PointF(x.toFloat() * scale, y.toFloat() * scale + (canvas0.height - (imageHeight * scale)) / 2)
    }

    fun setOverlays(
        qr: Array<Point>?,
        rects: List<RectDetector.RectInfo>?,
        rotationDegrees: Int,
        imageWidth: Int,
        imageHeight: Int
    ) {
        qrRect = qr
        this.rects = rects
        this.rotationDegrees = rotationDegrees
        // For 90 and 270 the stored size is swapped to match the upright image as it is displayed.
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            this.imageWidth = imageHeight
            this.imageHeight = imageWidth
        } else {
            this.imageHeight = imageHeight
            this.imageWidth = imageWidth
        }
        // Schedules onDraw so the new overlays get painted.
        invalidate()
    }
}
