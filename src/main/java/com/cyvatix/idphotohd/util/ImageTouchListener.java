/*
 * Pans and pinch-zooms an ImageView by rewriting its image matrix from touch events. Each gesture
 * starts by copying the view's current matrix into currentMatrix. Every move then rebuilds matrix
 * from that snapshot plus the total drag or scale since the gesture began, so changes do not pile
 * up from one event to the next. The caller must set imgViewEdit and turn on mEnable; while
 * mEnable is false, events are not handled. The mode field decides whether a move drags or zooms.
 */
package com.cyvatix.idphotohd.util;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageTouchListener implements View.OnTouchListener {

    public ImageView imgViewEdit;

    private int mode = 0;       // 初始状态
    private static final int MODE_DRAG=1;      // 拖动
    private static final int MODE_ZOOM=2;      // 缩放

    private PointF startPoint = new PointF();      //记录开始位置
    public Matrix matrix = new Matrix();
    private Matrix currentMatrix = new Matrix();
    private float startDis;     // 两个手指开始距离
    private PointF midPoint;    // 中心点
    public boolean mEnable = false;     //触屏触发标志

    /**
     * Cleared by the first skipped secondary press or by the first drag move, and never set back
     * to true, so at most one pinch start is ignored, and only one that comes before any drag.
     */
    private boolean firstZoomFlag = true;       //首次副点按下或拖动前为true,此时副点按下不进入缩放

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Runs before the mEnable check, so the view switches to matrix scaling on its first touch
        // even while disabled.
        imgViewEdit.setScaleType(ImageView.ScaleType.MATRIX);

        if (!mEnable){
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 主点按下
            case MotionEvent.ACTION_DOWN:
                mode = MODE_DRAG;
                // Snapshot of where the image is now; each drag move offsets from this, not from
                // the previous move.
                currentMatrix.set(imgViewEdit.getImageMatrix());
                matrix.set(currentMatrix);
                startPoint.set(event.getX(), event.getY());
                break;

            // 副点按下
            case MotionEvent.ACTION_POINTER_DOWN:
                if (firstZoomFlag){
                    firstZoomFlag = false;
                    break;}

                startDis = distance(event);

                // A start distance of 10 px or less is ignored, which keeps endDis / startDis from
                // growing huge when the fingers start almost together.
                if (startDis > 10f) {
                    mode = MODE_ZOOM;
                    midPoint = mid(event);
                    currentMatrix.set(imgViewEdit.getImageMatrix());
                }
                break;

            // 抬起
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture, so the finger that stays down does not
                // drag until a new ACTION_DOWN.
                mode = 0;
                break;

            case MotionEvent.ACTION_UP:
                mode = 0;
                break;

            // 滑动
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG){
                    float dx = event.getX() - startPoint.x;
                    float dy = event.getY() - startPoint.y;

                    matrix.set(currentMatrix);
                    matrix.postTranslate(dx, dy);
                    if (firstZoomFlag){
                        firstZoomFlag = false;
                    }
                } else if (mode == MODE_ZOOM){
                    float endDis = distance(event);
                    if (endDis > 10f){
                        // Example: fingers 100 px apart at the start and 150 px now gives scale
                        // 1.5 around the starting midpoint.
                        float scale = endDis / startDis;
                        matrix.set(currentMatrix);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }
        // Applied on every handled event, so events that change nothing, such as ACTION_UP,
        // re-apply the same matrix.
        imgViewEdit.setImageMatrix(matrix);
        return true;
    }

    // 计算两点之间距离
    private float distance(MotionEvent event) {
        // Reads pointer indices 0 and 1, so it is only called while two fingers are down
        // (pointer-down and zoom-mode moves).
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // 计算两点之间的中心点
    private PointF mid(MotionEvent event) {
        float midX = (event.getX(1) + event.getX(0)) / 2;
        float midY = (event.getY(1) + event.getY(0)) / 2;

        return new PointF(midX, midY);
    }

}
