/*
 * Lets the user move and pinch-zoom the image in mImgViewEdit by rewriting its image matrix. At
 * the start of each gesture the view's matrix is copied into currentMatrix; every move rebuilds
 * matrix from that copy plus one translation or one scale, so changes do not pile up across move
 * events. One finger drags, a second finger switches to zooming around their midpoint, and lifting
 * a finger ends the gesture.
 */
package com.cyvatix.idphotohd.util;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class AdjustmentTouchListener implements View.OnTouchListener {

    public ImageView mImgViewEdit;

    //模式
    private static final int MODE_DRAG =1;
    private static final int MODE_ZOOM = 2;

    /**
     * 0 means idle: no gesture in progress, so moves change nothing.
     */
    private int mode = 0;  //拖动 或放大

    private PointF startPoint = new PointF();

    private Matrix matrix = new Matrix();
    private Matrix currentMatrix = new Matrix();

    private float startDis;
    private PointF midPoint;


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (mImgViewEdit == null) {
            return false;
        }

        // setImageMatrix only takes effect under the MATRIX scale type.
        mImgViewEdit.setScaleType(ImageView.ScaleType.MATRIX);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode =MODE_DRAG;
                // The drag starts from whatever matrix the view shows now, so the image does not
                // jump back.
                currentMatrix.set(mImgViewEdit.getImageMatrix());
                matrix.set(currentMatrix);
                startPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                mode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDis = distance(event);
                // When the fingers are 10 px apart or less, no zoom starts: it would have no
                // midpoint and a tiny base distance.
                if (startDis > 10f) {
                    mode = MODE_ZOOM;
                    midPoint = mid(event);
                    currentMatrix.set(mImgViewEdit.getImageMatrix());
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the zoom, and the finger still down does not drag
                // until a new touch starts.
                mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) { //拖动
                    float dx = event.getX() - startPoint.x;
                    float dy = event.getY() - startPoint.y;
                    matrix.set(currentMatrix);
                    matrix.postTranslate(dx, dy);
                } else if (mode == MODE_ZOOM) {
                    float endDis = distance(event);
                    if (endDis > 10f ) {
                        // Example: fingers 200 px apart at the start and 300 px apart now give
                        // 1.5, enlarging the starting image by half around the midpoint.
                        float scale = endDis / startDis;
                        matrix.set(currentMatrix);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }

                break;


        }
        // Applied after every event; on the up actions it reapplies the last result, so the image
        // stays where the gesture left it.
        mImgViewEdit.setImageMatrix(matrix);
        return true;
    }

    /**
     * Measures between the first two pointers; it is only called when a second pointer is down.
     */
    private float distance(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);

    }

    private PointF mid(MotionEvent event) {
        float midX = (event.getX(1) + event.getX(0)) / 2;
        float midY = (event.getY(1) + event.getY(0)) / 2;

        return new PointF(midX, midY);

    }
}
