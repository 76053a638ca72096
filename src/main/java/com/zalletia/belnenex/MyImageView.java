/*
 * Shows a bitmap that can be zoomed and panned through an image matrix, and keeps it fitted and
 * centred in the view. Every change goes into suppMatrix. getImageViewMatrix concatenates it after
 * baseMatrix and hands the result to setImageMatrix. Nothing here changes baseMatrix, so
 * suppMatrix alone sets the scale on screen. setImageBitmap and onSizeChanged both fit the image
 * by computing fitScale and zooming to it about the view centre, and zoomAt then calls
 * keepInBounds to centre the image or pin its edges. The Back key first undoes any zoom above 1
 * before it reaches the default handling.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView {
    private Matrix baseMatrix = new Matrix();
    private Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    /**
     * Reused buffer for getMatrixValue, overwritten on every read.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Scale at which the whole image fits inside the view, set by computeFitScale.
     */
    private float fitScale;
    private int viewWidth;
    private int viewHeight;
    private Bitmap bitmap;
    private int imageWidth;
    private int imageHeight;
    int unsetValueA = -1;
    int unsetValueB = -1;
    /**
     * zoomAt clamps to these bounds. getMatrixValue overwrites minScale on every read, so 0.6
     * holds only until the first scale read.
     */
    float maxScale = 6;
    float minScale = 0.6f;

    public MyImageView(Context context) {
        super(context);
        initMatrixScaleType();
    }


    private float getMatrixScaleX(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

    private float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        // The zoom floor becomes half the view width over the image width: a 1080 view and a 2160
        // image give 0.25. zoomAt clamps before it reads the scale, so the new floor applies from
        // the next zoom.
        minScale=viewWidth/ 2.f /imageWidth;
        return matrixValues[whichValue];
    }

    private void computeFitScale() {
        // Takes the tighter of the two axis ratios so both sides fit: a 1080x1920 view and a
        // 2160x1080 image give min(0.5, 1.78) = 0.5.
        fitScale = Math.min((float) this.viewWidth / (float) this.imageWidth, (float) this.viewHeight / (float) this.imageHeight);
    }


    private void zoomToCenter(float scale) {
        this.zoomAt(scale,  this.getWidth() / 2.0F,  this.getHeight() / 2.0F);
    }



    private void initMatrixScaleType() {
        setScaleType(ScaleType.MATRIX);
    }

    private Matrix getImageViewMatrix() {
        // The final matrix is computed as the concatenation of the base matrix
        // and the supplementary matrix.
        displayMatrix.set(baseMatrix);
        // postConcat applies suppMatrix after baseMatrix, so pans and zooms act in view pixel
        // coordinates.
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    public void translateImage(float dx, float dy) {
        // Bounds are not checked here; keepInBounds is what pulls the image back into place.
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }


    /**
     * Sets the absolute scale to the clamped value about the focus point (fx, fy) in view pixels.
     * postScale multiplies, so only the ratio to the current scale is posted: at scale 2, asking
     * for 1 posts 0.5, and the point under the focus stays put.
     */
    void zoomAt(float scale, float fx, float fy) {
        if (scale > maxScale) {
            scale = maxScale;
        } else if (scale < minScale) {
            scale = minScale;
        }

        float deltaScale = scale / getScale();

        suppMatrix.postScale(deltaScale, deltaScale, fx, fy);
        setImageMatrix(getImageViewMatrix());

        keepInBounds(true, true);
    }


    public void rotateImage(int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Builds the rotated copy from the current bitmap before setImageBitmap recycles that
        // bitmap and refits the copy to the view.
        Bitmap bt = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        setImageBitmap(bt);
    }

    /**
     * Maps the bitmap bounds through the current matrix. Each requested axis is then centred if it
     * is smaller than the view; if larger, it is shifted so no gap shows at either edge.
     */
    void keepInBounds(boolean horizontal, boolean vertical) {
        float left = 0, top = 0;
        if (bitmap == null) {
            return;
        }

        Matrix m = getImageViewMatrix();
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(r);

        float height = r.height();
        float width = r.width();

        if (vertical) {
            int viewHeight = getHeight();
            if (height < viewHeight) {
                // For example, a view 1000 tall and an image 600 tall with its top at 100 shift by
                // (1000-600)/2-100 = 100, which puts the top at 200.
                top = (viewHeight - height)  / 2 - r.top;
            } else if (r.top > 0) {
                // When the image is taller than the view, a gap at the top is closed first,
                // otherwise a gap at the bottom.
                top = -r.top;
            } else if (r.bottom < (viewHeight)) {
                top = viewHeight - r.bottom;
            }
        }

        if (horizontal) {
            int viewWidth = getWidth();
            if (width < viewWidth) {
                left = (viewWidth - width) / 2 - r.left;
            } else if (r.left > 0) {
                left = -r.left;
            } else if (r.right < viewWidth) {
                left = viewWidth - r.right;
            }
        }
        translateImage(left, top);
        setImageMatrix(getImageViewMatrix());
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * Reads only suppMatrix. zoomAt and the Back key treat 1 as unzoomed.
     */
    float getScale() {
        return getMatrixScaleX(suppMatrix);
    }


    /**
     * Gives how far the image's left and top edges lie past the view's, as fractions of the
     * displayed size: a width of 2000 with left at -500 gives 0.25. A bitmap must already be set.
     */
    public float[] getOffsetFractions() {
        float[] ret = new float[2];
        Matrix m = getImageViewMatrix();
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(r);

        float height = r.height();
        float width = r.width();
        ret[0] = -r.left / width;
        ret[1] = -r.top / height;

        return ret;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Tracking only the first press lets onKeyUp tell a completed Back press from a
                // repeat or a cancel.
                if (event.getRepeatCount() == 0) {
                    event.startTracking();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (event.isTracking() && !event.isCanceled()) {
                    float s = getScale();
                    // When zoomed in, the press resets the scale to 1 about the centre and is
                    // consumed, so it never reaches the default Back handling.
                    if (s > 1) {
                        zoomToCenter(1);
                        return true;
                    } else {
                        return super.onKeyUp(keyCode, event);
                    }
                }
            }
            break;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Refit once the real size is known, since a bitmap set before layout was fitted against a
        // 0x0 view. Without a bitmap there is no image size to fit; setImageBitmap fits it later.
        if (bitmap != null) {
            computeFitScale();
            zoomAt(fitScale, w / 2.0f, h / 2.0f);
        }
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        // Recycles the previous bitmap, so the view owns each bitmap it is given and a replaced
        // bitmap must not be used again.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        super.setImageBitmap(bm);
        bitmap = bm;
        if (bitmap != null) {
            imageHeight = bitmap.getHeight();
            imageWidth = bitmap.getWidth();
            // Before layout, viewWidth and viewHeight are 0, so this fit gives 0, which zoomAt
            // raises to minScale; onSizeChanged refits later.
            computeFitScale();
            zoomAt(fitScale, viewWidth / 2.0f, viewHeight / 2.0f);
            keepInBounds(true, true);
        }
    }
}
