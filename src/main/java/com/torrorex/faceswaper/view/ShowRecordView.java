/*
 * A round shutter button that draws one of four faces (locked, recording, photo, idle) and times a
 * video recording. Each face is a filled disc with a centred icon and a white ring, picked in
 * onDraw with the lock taking priority over state. handleShutterTap moves between idle, photo and
 * recording and reports to the RecordListener. While recording, a Handler tick every 200 ms
 * redraws an orange progress arc and stops the recording once RECORD_DURATION_MS has passed.
 * onLayout must run before anything is drawn, because it sets the size and icon rectangles.
 */
package com.torrorex.faceswaper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.util.ScreenUtil;

public class ShowRecordView extends View {
    private Context context;
    int viewWidth;
    int viewHeight;
    public static final int STATE_IDLE = 0;// 非拍摄状态
    public static final int STATE_PHOTO = 1;// 拍摄照片状态
    public static final int STATE_RECORDING = 2;// 录制中
    public static final int COLOR_PHOTO = 0xFF47C2FF;
    public static final int COLOR_VIDEO = 0xFFFF475D;
    /**
     * A full 360 degree progress arc equals this duration, so 4750 ms of recording draws half the
     * ring.
     */
    public static final long RECORD_DURATION_MS = 9500;// 拍摄持续时长
    /**
     * Pixels per dip.
     */
    int density;
    int state = STATE_IDLE;
    private Paint ringPaint;
    private Paint circlePaint;
    private Paint bitmapPaint;
    private RectF arcRect;

    private Bitmap stopIcon;
    private Bitmap lockIcon;
    private Bitmap videoIcon;
    private Bitmap photoIcon;
    private Rect smallIconRect;
    private Rect largeIconRect;
    private RecordListener listener;

    /**
     * True only between a listener-reported onRecordStart and the matching stop or cancel, so the
     * timer never sends onRecordStop for a start the listener never saw.
     */
    private boolean recordingStarted = false;
    private long startTime = 0;
    /**
     * Every path that adds to this then calls resetRecord, which zeroes it, so each new recording
     * counts from zero.
     */
    private long elapsedTime = 0;
    private boolean locked = false;

    public boolean isLocked() {
        return locked;
    }

    /**
     * Locking mid-recording reports onRecordCancel rather than onRecordStop, and returns to idle
     * only when a listener is set; unlocking restores no earlier state.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (locked && state == STATE_RECORDING && listener != null) {
            listener.onRecordCancel();
            recordingStarted = false;
            resetRecord();
        }
        invalidate();
    }

    /**
     * The fields keep pointing at the recycled bitmaps and the draw methods still use them, so
     * call this only once the view will not be drawn again.
     */
    public void releaseBitmaps() {
        if (stopIcon != null) {
            stopIcon.recycle();
        }
        if (lockIcon != null) {
            lockIcon.recycle();
        }
        if (videoIcon != null) {
            videoIcon.recycle();
        }
        if (photoIcon != null) {
            photoIcon.recycle();
        }
    }

    public int getDrawStatus() {
        return state;
    }

    /**
     * Changes only the face; it neither starts nor stops the timer nor tells the listener.
     */
    public void setDrawStatus(int drawStatus) {
        this.state = drawStatus;
        invalidate();
    }

    public boolean isPhotoMode() {
        return state == STATE_PHOTO;
    }

    /**
     * Removing pending ticks stops a finished recording from redrawing or stopping a second time.
     */
    public void resetRecord() {
        elapsedTime = 0;
        timerHandler.removeMessages(MSG_TICK);
        state = STATE_IDLE;
        invalidate();
    }

    public void setRecordListener(RecordListener recordListener) {
        this.listener = recordListener;
    }

    public ShowRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initResources();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Centred squares of 24 dp and 32 dp; with density 3 and width 300, the small rect spans x
        // 114 to 186.
        smallIconRect.set(viewWidth / 2 - 12 * density, viewHeight / 2 - 12 * density, viewWidth / 2 + 12 * density, viewHeight / 2 + 12 * density);
        largeIconRect.set(viewWidth / 2 - 16 * density, viewHeight / 2 - 16 * density, viewWidth / 2 + 16 * density, viewHeight / 2 + 16 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the size is 0, so nothing is drawn until the view is at least ten dip in
        // each direction.
        if (viewWidth < density * 10 || viewHeight < density * 10) {
            return;
        }
        if (locked) {
            drawLocked(canvas);
        } else if (state == STATE_RECORDING) {
            drawRecording(canvas);
        } else if (state == STATE_PHOTO) {
            drawPhoto(canvas);
        } else {
            drawIdle(canvas);
        }

    }

    /**
     * Photo state only reports a capture; idle starts a recording and its timer; recording stops
     * it early.
     */
    public void handleShutterTap() {
        // A locked view refuses capture until setLocked(false).
        if (locked) return;
        if (state == STATE_PHOTO) {
            if (null != listener)
                listener.onPhotoTaken();
        } else if (state == STATE_IDLE) {
            if (null != listener) {
                listener.onRecordStart();
                recordingStarted = true;
            }
            // The timer and recording state start even with no listener; only the listener calls
            // and the recordingStarted flag depend on one.
            startTime = System.currentTimeMillis();
            timerHandler.sendEmptyMessageDelayed(MSG_TICK, 200);
            state = STATE_RECORDING;
            invalidate();
        } else if (state == STATE_RECORDING) {
            if (null != listener) {
                // Accumulated before the stop is reported; resetRecord then zeroes it.
                elapsedTime += System.currentTimeMillis() - startTime;
                listener.onRecordStop();
                recordingStarted = false;
            }
            resetRecord();
        }
    }

    private void drawIdle(Canvas canvas) {
        circlePaint.setColor(COLOR_VIDEO);
        // The halving is integer division done before the float conversion, so a 101 px side gives
        // a radius of 50.
        float rad = Math.min(viewWidth, viewHeight) / 2;
        // The disc is inset 8 dp so the ring can sit around it.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, rad - 8 * density, circlePaint);
        canvas.drawBitmap(videoIcon, null, largeIconRect, bitmapPaint);
        ringPaint.setColor(0xFFFFFFFF);
        float rw = ringPaint.getStrokeWidth();
        // Insetting by half the stroke width keeps the whole 4 dp ring inside the view bounds.
        arcRect.set(viewWidth / 2 - (rad - rw / 2f), viewHeight / 2 - (rad - rw / 2f), viewWidth / 2 + (rad - rw / 2f), viewHeight / 2 + (rad - rw / 2f));
        canvas.drawArc(arcRect, -90, 360, false, ringPaint);

    }

    private void drawPhoto(Canvas canvas) {
        circlePaint.setColor(COLOR_PHOTO);
        float rad = Math.min(viewWidth, viewHeight) / 2;
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, rad - 8 * density, circlePaint);
        canvas.drawBitmap(photoIcon, null, largeIconRect, bitmapPaint);
        ringPaint.setColor(0xFFFFFFFF);
        float rw = ringPaint.getStrokeWidth();
        arcRect.set(viewWidth / 2 - (rad - rw / 2f), viewHeight / 2 - (rad - rw / 2f), viewWidth / 2 + (rad - rw / 2f), viewHeight / 2 + (rad - rw / 2f));
        canvas.drawArc(arcRect, -90, 360, false, ringPaint);


    }

    private void drawLocked(Canvas canvas) {
        circlePaint.setColor(0xFFFFFFFF);
        float rad = Math.min(viewWidth, viewHeight) / 2;
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, rad - 8 * density, circlePaint);
        canvas.drawBitmap(lockIcon, null, smallIconRect, bitmapPaint);
        ringPaint.setColor(0xFFFFFFFF);
        float rw = ringPaint.getStrokeWidth();
        arcRect.set(viewWidth / 2 - (rad - rw / 2f), viewHeight / 2 - (rad - rw / 2f), viewWidth / 2 + (rad - rw / 2f), viewHeight / 2 + (rad - rw / 2f));
        canvas.drawArc(arcRect, -90, 360, false, ringPaint);
    }

    private void drawRecording(Canvas canvas) {
        circlePaint.setColor(0xFFFFFFFF);
        float rad = Math.min(viewWidth, viewHeight) / 2;
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, rad - 8 * density, circlePaint);
        canvas.drawBitmap(stopIcon, null, smallIconRect, bitmapPaint);
        ringPaint.setColor(0xFFFFFFFF);
        float rw = ringPaint.getStrokeWidth();
        arcRect.set(viewWidth / 2 - (rad - rw / 2f), viewHeight / 2 - (rad - rw / 2f), viewWidth / 2 + (rad - rw / 2f), viewHeight / 2 + (rad - rw / 2f));
        canvas.drawArc(arcRect, -90, 360, false, ringPaint);
        ringPaint.setColor(0xffffAC00);
        // Elapsed time is scaled to degrees and clamped to 0..360; for example, 2375 ms gives 2375
        // * 360 / 9500 = 90 degrees.
        int degree = (int) ((System.currentTimeMillis() - startTime + elapsedTime) * 360 / RECORD_DURATION_MS);
        degree = Math.max(0, degree);
        degree = Math.min(360, degree);
        canvas.drawArc(arcRect, -90, degree, false, ringPaint);
    }

    private void initResources() {
        // The density field holds the pixel count for 1 dp as an int, so every size below is a
        // whole multiple of it.
        density = ScreenUtil.dp2px(context, 1.0F);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        arcRect = new RectF();
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        smallIconRect = new Rect();
        largeIconRect = new Rect();
        stopIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.record_icon_stop);
        lockIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.record_icon_lock);
        photoIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.camera_model_photo);
        videoIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.camera_model_video);
    }

    private static final int MSG_TICK = 101;
    /**
     * Created without a Looper argument, this Handler binds to the looper of the thread that
     * builds the view. Each tick reschedules the next one every 200 ms, giving about 48 redraws
     * over a full recording.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TICK:
                    // Once the elapsed time reaches RECORD_DURATION_MS, the tick stops
                    // rescheduling and ends the recording itself.
                    if (System.currentTimeMillis() - startTime + elapsedTime < RECORD_DURATION_MS) {
                        timerHandler.sendEmptyMessageDelayed(MSG_TICK, 200);
                        state = STATE_RECORDING;
                        invalidate();
                    } else {
                        // If no listener was set when recording began, the stop is not reported,
                        // but the view still resets to idle.
                        if (null != listener && recordingStarted) {
                            elapsedTime += (System.currentTimeMillis() - startTime);
                            listener.onRecordStop();
                            recordingStarted = false;
                        }
                        resetRecord();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * The view ignores the boolean results of all four callbacks.
     */
    public interface RecordListener {
        public boolean onPhotoTaken();

        public boolean onRecordStart();

        public boolean onRecordStop();

        public boolean onRecordCancel();
    }
}
