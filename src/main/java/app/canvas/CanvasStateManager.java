/*
 * Wraps a Canvas, built over a given bitmap or supplied with a size, and keeps a clip rect, matrix
 * and scale to apply again after each restore. setSize adds one flag per level, 100 levels, to
 * mark whether a save is open there; saveCount picks the level, and update decides when to restore
 * and save again.
 */
package app.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.taldalio.util.Log;

import java.util.ArrayList;

/**
 * Helper class to manage Canvas state.
 * Tracks canvas savings and restorings.
 * Also has own matrix and clipRect to stores current canvas state.
 */

public class CanvasStateManager
{
    public Bitmap bitmap = null;

    public Rect clipRect = new Rect();
    public Matrix matrix = new Matrix();
    public Canvas canvas = null;
    public int saveCount = 0;
    public ArrayList<Boolean> savedStates = new ArrayList<Boolean>(100);
    public RectF bounds = null;
    public boolean inverted = false;

    public float scale = 1f;

    public CanvasStateManager(@NonNull Bitmap atBitmap)
    {
        bitmap = atBitmap;
        canvas = new Canvas(bitmap);
        setSize(bitmap.getWidth(), bitmap.getHeight());
    }

    public CanvasStateManager(Canvas aCanvas, int width, int height, boolean invert){
        canvas = aCanvas;

        inverted = invert;

        setSize(width, height);
    }

    public final void setSize(int width, int height)
    {
        bounds = new RectF(0, 0, width, height);

        // All flags start false, so no level begins with an open save.
        for (int i=0; i<100; ++i){
            savedStates.add(false);
        }
    }

    public final void restoreCanvas()
    {
        // Restores only when a save is open at this level, so calling it twice, or before any
        // save, does nothing.
        if (!savedStates.isEmpty() && saveCount >= 0 && savedStates.get(saveCount).booleanValue())
        {
            try {
                canvas.restore();
            } catch(Exception e){
                Log.e("vdesk.Canvas", "restoreCanvas. error: ", e);
            } finally {
                // Cleared even if restore throws, so the next saveCanvas saves again instead of
                // treating the save as still open.
                savedStates.set(saveCount, false);
            }
        }
    }

    public final void saveCanvas(boolean skipClip)
    {
        if (!savedStates.isEmpty() && saveCount >= 0 && !savedStates.get(saveCount).booleanValue())
        {
            canvas.save();
            savedStates.set(saveCount, true);
        }

        if (!skipClip && null != clipRect && null != matrix){
            Matrix tmpMatrix = matrix;
            Rect tmpClip = clipRect;

            // Scale is applied to copies so the stored matrix and clip stay unscaled; with scale
            // 2, clip (10,10,50,50) becomes (20,20,100,100).
            if (1.0f != scale) {
                tmpMatrix = new Matrix(matrix);
                tmpMatrix.postScale(scale, scale);
                tmpClip = new Rect(clipRect);
                tmpClip.top *= scale;
                tmpClip.left *= scale;
                tmpClip.bottom *= scale;
                tmpClip.right *= scale;
            }

            canvas.setMatrix(tmpMatrix);
            // clipRect intersects with the current clip, which is why update restores first and
            // then starts again from the saved state.
            canvas.clipRect(tmpClip);
        }
    }

    /**
     * Update canvas state. Invokes restore() if updating state.
     * @param rect new clip rect
     * @param atMatrix new canvas matrix
     */
    public void update(Rect rect, Matrix atMatrix)
    {
        boolean update = false;
        if (null != rect && !rect.equals(clipRect)){
            clipRect.set(rect);
            update = true;
        }

        if (null != atMatrix && !atMatrix.equals(matrix)){
            matrix.set(atMatrix);
            update = true;
        }

        //Check if any canvas component was changed
        if ((saveCount > 0 && rect != null && atMatrix != null) || update){
            restoreCanvas();
            saveCanvas(false);
        } else if (saveCount == 0 && !savedStates.isEmpty() && !savedStates.get(saveCount).booleanValue()){
            restoreCanvas();
            saveCanvas(false);
        }
    }

    /**
     * Drops the canvas and bitmap references; the owner discards this manager afterwards.
     */
    public void release()
    {
        canvas = null;
        bitmap = null;
        savedStates.clear();
    }
}
