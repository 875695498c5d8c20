/*
 * Shows an installed app widget as a node of the 3D scene. load looks up the provider and builds
 * an empty textured rectangle sized from the slot span on the loader thread; a scene command then
 * renders it and runs initStatus, which calls bind to create the host view on the UI thread.
 * Outside resize mode, touches are mapped from screen space into host-view pixels and re-sent to
 * the host view on the UI thread. A press without a move opens a resize frame on the parent wall
 * and makes this object the scene's touch delegate, so its drags move corners of a cell rectangle.
 * On release that rectangle is snapped to free cells, and if it changed the slot is saved and the
 * image and layout are rebuilt. The back key or a tap outside the frame closes it; onRelease
 * removes the host view and deletes the widget id.
 */
package com.welrerio.homeani.widget3D;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector.SERect3D;
import com.welrerio.homeani.SEVector.SEVector3f;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.event.SEEmptyAnimation;
import com.welrerio.homeani.event.SEScaleAnimation;
import com.welrerio.homeani.event.SETranslateAnimation;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.object3D.SECamera;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.SEObjectData.IMAGE_TYPE;
import com.welrerio.homeani.object3D.SEObjectFactory;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.object3D.WidgetResizeFrame;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.HomeWidgetHostView;

import java.util.Iterator;
import java.util.List;

public class WidgetObject extends NormalObject {
    
    /**
     * Which corner of the resize frame a drag grabbed, picked on ACTION_DOWN from the quadrant of
     * the touch; it decides which two edges ACTION_MOVE shifts and which edges getMaxCanSlotRect
     * grows or shrinks.
     */
    private enum START_POSITION{LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM};
    
    /**
     * Host view shown for this object; it stays null until setWidgetHostView runs, which bind does
     * on the UI thread, and every later use of it is posted to the UI thread.
     */
    private HomeWidgetHostView       mWidget;
    
    private SESceneManager          mSESceneManager;
    
    /*
     * next fileds are useful while on resize
     */
    private boolean mOnResize = false;
    /**
     * Scale animation of the resize frame, opening it from scale 0 to 1 or closing it to 0; it is
     * stopped before a new one is built so two animations never drive the same frame at once.
     */
    private SEScaleAnimation mShowResizeRectAnim;
    /**
     * Frame object added to mWall while resizing; the closing animation's onFinish removes it from
     * the wall and sets this field to null.
     */
    private WidgetResizeFrame mResizeRectObject;
    /**
     * Live frame rectangle in fractional cell units, with left/top the first cell and right/bottom
     * one past the last; e.g. start (1,2) with span 2x1 gives (1,2,3,3). Each drag step changes
     * it.
     */
    private RectF mResizeRect;
    /**
     * Last committed whole-cell rectangle; on release the snapped result is compared with it to
     * decide whether the slot, image and layout must be rebuilt.
     */
    private Rect mFinallyResizeRect;
    /**
     * Cells per screen pixel along X (and Y in the next field), set on each ACTION_DOWN so that
     * pixel deltas of the drag become cell deltas.
     */
    private float mTouchParaX;
    private float mTouchParaY;
    private START_POSITION mStartPostion;
    /**
     * Parent taken as a Wall when resize mode opens; the frame is added to and removed from it,
     * and its children decide which cells are taken.
     */
    private Wall mWall;
    
    /**
     * Textured rectangle child that carries the widget's image; it is built in load and replaced
     * whenever a resize changes the cell rectangle.
     */
    private SEObject mIconObject;
    public ObjectInfo.ObjectSlot mPreSlot;
    
    /**
     * Screen bounds of the widget, computed on each ACTION_DOWN outside resize mode and used to
     * map every event of that gesture into host-view pixels.
     */
    private Rect mWidgetToScreenRect;
    
    /**
     * Widget size in scene units from the slot span (see getWidthOfWidget); multiplied by
     * getScaleParasOfWidget it also gives the host view's pixel size.
     */
    private int mWidth;
    private int mHeight;
    
    /**
     * Set by onRelease; load checks it on the loader thread and again inside the scene command, so
     * an object released mid-load is neither rendered nor bound.
     */
    private boolean mHasBeenReleased = false;
    
    public WidgetObject(SE3DScene scene, String name, int id) {
        super(scene, name, id);
        
        mSESceneManager = SESceneManager.getInstance();  
        this.mIsNode = true;
    }

    /**
     * Returns true at once while the work runs later. The provider lookup and geometry are done on
     * LoadResThread, and the scene changes run as an SECommand. If no provider matches or the
     * object was already released, the object is removed from parent and finish still runs. If
     * release happens between the two steps, the command does nothing and finish is not called.
     */
    @Override
    public boolean load(final SEObject parent, final Runnable finish) {
        
        LoadResThread.getInstance().process(new Runnable() {
            @Override
            public void run() {
                // Null when no installed provider has the component name stored in the object
                // info.
                AppWidgetProviderInfo info = WidgetObject.findWidgetByComponent(getContext(), getObjectInfo().mComponentName);
                if(!mHasBeenReleased && info != null){
                    String imageKey = mName + "_imageKey";
                    String imageName = mName + "_imageName";
                    
                    // Span to scene units; e.g. cell width 100 and gap 10 with span 2 give
                    // 2*110-10 = 210.
                    mWidth = (int) getWidthOfWidget(getObjectInfo().mObjectSlot.mSpanX);
                    mHeight = (int) getHeightOfWidget(getObjectInfo().mObjectSlot.mSpanY);
                    
                    // The bitmap uses higherPower2 of each size, while the rectangle and
                    // setImageSize keep the exact mWidth and mHeight.
                    Bitmap icon = SEHomeUtils.createEmptyBitmap(SEHomeUtils.higherPower2(mWidth), SEHomeUtils.higherPower2(mHeight));
                    // Axes (1,0,0) and (0,0,1) lay the rectangle in the XZ plane, so its local
                    // corners are (±w/2, 0, ±h/2), as dispatchTouchEvent and toScreenRect use.
                    SERect3D rect = new SERect3D(new SEVector3f(1.0f, 0.0f, 0.0f), new SEVector3f(0.0f, 0.0f, 1.0f));
                    rect.setSize(mWidth, mHeight, 1.0f);
                    
                    mIconObject = new SEObject(getScene(), mName + "_icon");
                    SEObjectFactory.createRectangle(mIconObject, rect, IMAGE_TYPE.BITMAP, imageName, imageKey, icon,
                    		null, true);
                    mIconObject.setImageSize(mWidth, mHeight);
                    
                    // Scene changes are posted as a command instead of being made on the loader
                    // thread.
                    new SECommand(getScene()) {
                        @Override
                        public void run() {
                            if(!mHasBeenReleased){
                                render();
                                
                                // initStatus sets hasInit before calling bind, so the host view is
                                // created only on this path.
                                initStatus(getScene());
                                
                                if (finish != null) {
                                    finish.run();
                                }
                            }
                        }
                    }.execute();   
                }else{
                    // Cleanup branch: the object removes itself from the parent that load was
                    // given.
                    new SECommand(getScene()) {
                        @Override
                        public void run() {
                            parent.removeChild(WidgetObject.this, true);
                            
                            if (finish != null) {
                                finish.run();
                            }
                        }
                    }.execute();
                }
            }});

        return true;
    }
    
    @Override
    public void onRenderFinish(SECamera camera) {
        // The icon is attached only after rendering is done; it is null if load never built it.
        if (mIconObject != null) {
            addChild(mIconObject, true);
            mIconObject.setIsEntirety_JNI(false);
        }
    }
    
    /**
     * In resize mode every event goes to handleResizeTouchEvent and its result is returned without
     * calling super. Otherwise, unless the object is being moved, a copy of the event is re-sent
     * to the host view. super still runs afterwards, which keeps long-press and move handling
     * working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mOnResize){
            setTouch((int)ev.getX(), (int) ev.getY());
            return handleResizeTouchEvent(ev);
        }else if(!isOnMove()){
            switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN :
                setPressType(PRESS_TYPE.NONE);
                // Status 256 is set while a finger is down or moving and cleared on up or cancel.
                getScene().setStatus(256, true);
                mWidgetToScreenRect = new Rect();
                
                // +Z is up in this rectangle, so (-w/2, 0, +h/2) is the top-left corner and (+w/2,
                // 0, -h/2) the bottom-right corner once projected to the screen.
                float[] leftTopPosition = localToScreenCoordinate_JNI(new float[]{(-mWidth/2.0f), 0.0f, mHeight/2.0f});
                float[] rightBottomPosition = localToScreenCoordinate_JNI(new float[]{(mWidth/2.0f), 0.0f, (-mHeight/2.0f)});
                
                mWidgetToScreenRect.set((int)leftTopPosition[0], (int)leftTopPosition[1], (int)rightBottomPosition[0], (int)rightBottomPosition[1]);
                
                break;
            case MotionEvent.ACTION_CANCEL :
            case MotionEvent.ACTION_UP : 
                getScene().setStatus(256, false);
                break;
                
            case MotionEvent.ACTION_MOVE :
                
                getScene().setStatus(256, true);
                // Once the finger moves, the pending long click is cancelled, so the object does
                // not start moving mid-drag.
                removeLongClick();
                break;
            }

            // A copy is posted because the runnable runs later on the UI thread, after the
            // framework may have reused the original event.
            final MotionEvent event = MotionEvent.obtain(ev);
            
            // Screen offset is scaled to host-view pixels; e.g. w = 210 with a factor of 1 and a
            // screen rect 420 px wide gives scaleX 0.5, so a touch 100 px right of its left edge
            // arrives at x = 50.
            float parasOfWidget = getScaleParasOfWidget();
            int w = (int) (mWidth * parasOfWidget);
            int h = (int) (mHeight * parasOfWidget);
            float scaleX = (float)w/mWidgetToScreenRect.width();
            float scaleY = (float)h/mWidgetToScreenRect.height();
            
            float x = (ev.getX() - mWidgetToScreenRect.left) * scaleX;
            float y = (ev.getY() - mWidgetToScreenRect.top) * scaleY;
            
            event.setLocation(x, y);
            
            mSESceneManager.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mWidget.dispatchTouchEvent(event);
                }});
        }
        
        return super.dispatchTouchEvent(ev);
     }
    
    @Override
    public void initStatus(SE3DScene scene) {
        super.initStatus(scene);
        setOnClickListener(null);
        setOnLongClickListener(new OnTouchListener(){
            @Override
            public void run(SEObject object) {
                // Clears focus and the pressed state of the host view on the UI thread, so it does
                // not stay highlighted once the object is picked up.
                mSESceneManager.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mWidget.clearFocus();
                        
                        mWidget.setPressed(false);
                    }});
                
                setPressType(PRESS_TYPE.ALPHA);
                
                TransParas startTranspara = new TransParas();
                startTranspara.mTranslate = getAbsoluteTranslate();
                
                // The angles of this object and of every ancestor are added, and the sum is stored
                // as one rotation about Z for the start transform of the move.
                float degree = getUserRotate().getAngle();
                SEObject parent = getParent();
                while(parent != null){
                    degree += parent.getUserRotate().getAngle();                
                    parent = parent.getParent();
                }
                
                startTranspara.mRotate.set(degree, 0.0f, 0.0f, 1.0f);
                
                setStartTranspara(startTranspara);
                setOnMove(true);
            }});
        
        this.setHasInit(true);
        
        bind();
    }
    
    /**
     * Handles touches while resizing and always returns true, so the scene treats every event as
     * consumed.
     */
    private boolean handleResizeTouchEvent(MotionEvent ev) {
        
        switch( ev.getAction() ){
            case MotionEvent.ACTION_DOWN :{
                // Stores the down point as the previous touch, so the first move delta is measured
                // from it.
                setPreTouch();
                
                RectF screenResizeRect = toScreenRect(mResizeRect);
                // E.g. a frame 2 cells wide spanning 300 px on screen gives 2/300 cells per pixel,
                // so a 150 px drag moves an edge by one cell.
                mTouchParaX = mResizeRect.width() / screenResizeRect.width();
                mTouchParaY = mResizeRect.height() / screenResizeRect.height();
                
                // A tap outside the frame closes resize mode: the frame shrinks to scale 0, leaves
                // the wall when the animation ends, and the touch delegate is dropped.
                if(!screenResizeRect.contains(
                        getTouchX(), 
                        getTouchY())){
                    mOnResize = false;
                    
                    if(mShowResizeRectAnim != null){
                        mShowResizeRectAnim.stop();
                    }
                    
                    SEVector3f fromScale  = mResizeRectObject.getUserScale().clone();
                    SEVector3f toScale = new SEVector3f(0.0f, 0.0f, 0.0f);
                    mShowResizeRectAnim = new SEScaleAnimation(getScene(), mResizeRectObject,
                                                                fromScale, toScale, 15){
                        @Override
                        public void onFinish() {
                            mWall.removeChild(mResizeRectObject, true);
                            mResizeRectObject = null;
                        }
                    };
                    mShowResizeRectAnim.execute();
                    
                    getScene().removeTouchDelegate();
                }else{
                    // Screen Y grows downward, so a touch right of and below the frame's center
                    // grabs RIGHT_BOTTOM, and one left of and above it grabs LEFT_TOP.
                    if(getTouchX() > screenResizeRect.centerX()){
                        if(getTouchY() > screenResizeRect.centerY()){
                            mStartPostion = START_POSITION.RIGHT_BOTTOM;
                        }else{
                            mStartPostion = START_POSITION.RIGHT_TOP;
                        }
                    }else{
                        if(getTouchY() > screenResizeRect.centerY()){
                            mStartPostion = START_POSITION.LEFT_BOTTOM;
                        }else{
                            mStartPostion = START_POSITION.LEFT_TOP;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP :
            case MotionEvent.ACTION_CANCEL : {

                // The live rectangle is rounded to whole cells, e.g. left 1.6 becomes 2 and right
                // 3.4 becomes 3.
                Rect newResizeRect = new Rect(Math.round(mResizeRect.left), Math.round(mResizeRect.top),
                                Math.round(mResizeRect.right), Math.round(mResizeRect.bottom));
                // Grows toward the rounded rectangle only over free cells, starting from the last
                // committed rectangle.
                Rect finallyResizeRect = getMaxCanSlotRect(mFinallyResizeRect, newResizeRect, mStartPostion);
                
                // The live rectangle snaps to the result, so the next drag starts from whole
                // cells.
                mResizeRect.set(finallyResizeRect);
                
                SEVector3f fromLocation = new SEVector3f();
                mResizeRectObject.getLocalTranslate_JNI(fromLocation.mD);
                
                SEVector3f toLocation = getResizeRectPostion(finallyResizeRect); 
                
                // The frame size is interpolated linearly; e.g. old width 200 and new 320 give 260
                // at animValue 0.5.
                final float oldW = mResizeRectObject.getWidth();
                final float oldH = mResizeRectObject.getHeight();
                
                final float newW = getWidthOfWidget(finallyResizeRect.width());
                final float newH = getHeightOfWidget(finallyResizeRect.height());
                
                new SEEmptyAnimation(getScene(), 0.0f, 1.0f, 15){
                    @Override
                    public void onAnimationRun(float animValue) {
                        float w = oldW + (newW - oldW) * animValue;
                        float h = oldH + (newH - oldH) * animValue;
                        
                        // The frame can become null mid-animation when a closing animation
                        // finishes first.
                        if(mResizeRectObject != null){
                            mResizeRectObject.reSize(w, h);
                        }
                    }}.execute();
                
               // The translation is local to the wall, the same space in which setLocalTranslate
               // places the frame.
               SETranslateAnimation move = new SETranslateAnimation(getScene(), mResizeRectObject,
                                                                    fromLocation, toLocation, 15);
               move.setIsLocal(true);
               move.execute();
                
                // Nothing is rebuilt when the snapped rectangle equals the committed one.
                // Otherwise the slot is rewritten and saved, the image rectangle is recreated at
                // the new size, the object is placed at its slot's transform when the parent is a
                // VesselObject, and the host view is laid out again.
                if(!mFinallyResizeRect.equals(finallyResizeRect)){
                    mFinallyResizeRect = finallyResizeRect;
                    
                    removeChild(mIconObject, true);
                    
                    String imageKey = mName + "_imageKey";
                    String imageName = mName + "_imageName";
                    
                    // The span comes from the rectangle's size and the start from its left/top,
                    // e.g. (1,2,3,4) gives start (1,2) and span 2x2.
                    getObjectSlot().mSpanX = mFinallyResizeRect.width();
                    getObjectSlot().mSpanY = mFinallyResizeRect.height();
                    getObjectSlot().mStartX = mFinallyResizeRect.left;
                    getObjectSlot().mStartY = mFinallyResizeRect.top;
                    getObjectInfo().updateSlotDB();
                    
                    mWidth = (int) getWidthOfWidget(getObjectSlot().mSpanX);
                    mHeight = (int) getHeightOfWidget(getObjectSlot().mSpanY);
                    
                    Bitmap icon = SEHomeUtils.createEmptyBitmap(SEHomeUtils.higherPower2(mWidth), SEHomeUtils.higherPower2(mHeight));
                    SERect3D rect = new SERect3D(new SEVector3f(1.0f, 0.0f, 0.0f), new SEVector3f(0.0f, 0.0f, 1.0f));
                    rect.setSize(mWidth, mHeight, 1.0f);
                    
                    mIconObject = new SEObject(getScene(), mName + "_icon");
                    SEObjectFactory.createRectangle(mIconObject, rect, IMAGE_TYPE.BITMAP, imageName, imageKey, icon,
                    		null, true);
                    
                    mIconObject.setImageSize(mWidth, mHeight);
                    
                    addChild(mIconObject, true);
                    mIconObject.setIsEntirety_JNI(false);
                    
                    if(getParent() != null && getParent() instanceof VesselObject){
                        VesselObject parent = (VesselObject) getParent();
                        
                        TransParas transParas = parent.getSlotTransParas(getObjectSlot());
                        
                        if(transParas != null){
                            getUserTransParas().set(transParas);
                            setUserTransParas();
                        }
                    }
                   
                    requestWidgetLayout();
                }

                break;
            }         
            case MotionEvent.ACTION_MOVE : {
                
                // Only the two edges of the grabbed corner move, each by the pixel delta times the
                // cells-per-pixel ratio. A side shorter than 0.8 cells is reset to exactly 0.8
                // from the fixed edge; otherwise the moved edge is clamped to the grid (0 to the
                // cell count). E.g. LEFT_TOP with right 3 and left dragged to 2.5 gives a width of
                // 0.5, so left becomes 2.2.
                float newLeft = mResizeRect.left;
                float newRight = mResizeRect.right;
                float newTop = mResizeRect.top;
                float newBottom = mResizeRect.bottom;
                
                switch (mStartPostion) {
                case LEFT_TOP:{
                    newLeft += (getTouchX() - getPreTouchX()) * mTouchParaX;
                    newTop += (getTouchY() - getPreTouchY()) * mTouchParaY;
                    
                    if(newRight - newLeft < 0.8f){
                        newLeft = newRight - 0.8f;
                    }else{
                        if(newLeft < 0.0f){
                            newLeft = 0.0f;
                        }
                    }
                    
                    if(newBottom - newTop < 0.8f){
                        newTop = newBottom - 0.8f;
                    }else{
                        if(newTop < 0.0f){
                            newTop = 0.0f;
                        }
                    }
                    break;
                   }
                case RIGHT_TOP:{
                    newRight += (getTouchX() - getPreTouchX()) * mTouchParaX;
                    newTop += (getTouchY() - getPreTouchY()) * mTouchParaY;
                    
                    if(newRight - newLeft < 0.8f){
                        newRight = newLeft + 0.8f;
                    }else{
                        if(newRight > mSESceneManager.mCellCountX){
                            newRight = mSESceneManager.mCellCountX;
                        }
                    }
                    
                    if(newBottom - newTop < 0.8f){
                        newTop = newBottom - 0.8f;
                    }else{
                        if(newTop < 0.0f){
                            newTop = 0.0f;
                        }
                    }
                    break;
                }
                case LEFT_BOTTOM:{
                    newLeft += (getTouchX() - getPreTouchX()) * mTouchParaX;
                    newBottom += (getTouchY() - getPreTouchY()) * mTouchParaY;
                    
                    if(newRight - newLeft < 0.8f){
                        newLeft = newRight - 0.8f;
                    }else{
                        if(newLeft < 0.0f){
                            newLeft = 0.0f;
                        }
                    }
                    
                    if(newBottom - newTop < 0.8f){
                        newBottom = newTop + 0.8f;
                    }else{
                        if(newBottom > mSESceneManager.mCellCountY){
                            newBottom = mSESceneManager.mCellCountY;
                        }
                    }
                    break;
                }
                case RIGHT_BOTTOM:{
                    newRight += (getTouchX() - getPreTouchX()) * mTouchParaX;
                    newBottom += (getTouchY() - getPreTouchY()) * mTouchParaY;
                    
                    if(newRight - newLeft < 0.8f){
                        newRight = newLeft + 0.8f;
                    }else{
                        if(newRight > mSESceneManager.mCellCountX){
                            newRight = mSESceneManager.mCellCountX;
                        }
                    }
                    
                    if(newBottom - newTop < 0.8f){
                        newBottom = newTop + 0.8f;
                    }else{
                        if(newBottom > mSESceneManager.mCellCountY){
                            newBottom = mSESceneManager.mCellCountY;
                        }
                    }
                    break;
                }
                }
                
                // The frame tracks the live rectangle on every move, and setPreTouch makes the
                // next delta step-by-step instead of counted from the down point.
                mResizeRect.set(newLeft, newTop, newRight, newBottom);
                
                mResizeRectObject.setLocalTranslate(getResizeRectPostion(mResizeRect));
                
                float w = getWidthOfWidget(mResizeRect.width());
                float h = getHeightOfWidget(mResizeRect.height());
                
                mResizeRectObject.reSize(w, h);
                
                setPreTouch();
                }
            }
        
        return true;
    }
    
    @Override
    public boolean handleBackKey(SEAnimFinishListener finish) {
        boolean result = false;
        
        if(mOnResize){
            mOnResize = false;
            
            if(mShowResizeRectAnim != null){
                mShowResizeRectAnim.stop();
            }
            
            SEVector3f fromScale  = mResizeRectObject.getUserScale().clone();
            SEVector3f toScale = new SEVector3f(0.0f, 0.0f, 0.0f);
            mShowResizeRectAnim = new SEScaleAnimation(getScene(), mResizeRectObject,
                                                        fromScale, toScale, 15){
                @Override
                public void onFinish() {
                    mWall.removeChild(mResizeRectObject, true);
                    mResizeRectObject = null;
                }
            };
            mShowResizeRectAnim.execute();
            
            getScene().removeTouchDelegate();                           
            
            result = true;
        }
        
        return result;
    }
    
    @Override
    public void onPressButNotMove() {
        
        if(mShowResizeRectAnim != null){
            mShowResizeRectAnim.stop();
        }
        
        // get resize rect
        mFinallyResizeRect = new Rect();
        // The committed rectangle starts as the current slot: start (x,y) to start plus span, with
        // right/bottom exclusive.
        mFinallyResizeRect.set( getObjectSlot().mStartX, getObjectSlot().mStartY, 
                getObjectSlot().mStartX + getObjectSlot().mSpanX,
                getObjectSlot().mStartY + getObjectSlot().mSpanY );
        
        mResizeRect = new RectF(mFinallyResizeRect);
        
        mWall = (Wall) getParent();
        
        getScene().setTouchDelegate(WidgetObject.this);
        
        // create resize rect
        mResizeRectObject = new WidgetResizeFrame(getScene(), mName + "_rect");
        float w = getWidthOfWidget(mResizeRect.width());
        float h = getHeightOfWidget(mResizeRect.height());
        // The frame gets a base size of 64 by 64 and is then resized to the widget's current size
        // in scene units.
        mResizeRectObject.setSize(64.0f, 64.0f);
        mResizeRectObject.reSize(w, h);
        mResizeRectObject.setBackground(R.drawable.resize_bg);
        
        mWall.addChild(mResizeRectObject, true);
        mResizeRectObject.setLocalTranslate(getResizeRectPostion(mResizeRect));
        
        // The frame grows from scale 0 to full size; mOnResize is set only after the frame exists,
        // so resize events never find it missing.
        SEVector3f fromScale  = new SEVector3f(0.0f, 0.0f, 0.0f);
        SEVector3f toScale = new SEVector3f(1.0f, 1.0f, 1.0f);
        mShowResizeRectAnim = new SEScaleAnimation(getScene(), mResizeRectObject,
                                                    fromScale, toScale, 15);
        mShowResizeRectAnim.execute();
        mOnResize = true;
    }

    /**
     * Projects the frame object's current corners (-w/2, +h/2) and (+w/2, -h/2) from its local
     * space to screen coordinates, giving a screen rectangle with left/top and right/bottom.
     */
    private RectF toScreenRect(RectF src){
        RectF des = new RectF();
        
        float[] leftTopPosition = mResizeRectObject.localToScreenCoordinate_JNI(
                new float[]{(-mResizeRectObject.getWidth()/2.0f),0.0f,mResizeRectObject.getHeight()/2.0f});
        float[] rightBottomPosition = mResizeRectObject.localToScreenCoordinate_JNI(
                new float[]{(mResizeRectObject.getWidth()/2.0f),0.0f,(-mResizeRectObject.getHeight()/2.0f)});
        
        des.set(leftTopPosition[0], leftTopPosition[1], rightBottomPosition[0], rightBottomPosition[1]);
        
        return des;
    }

    /**
     * n cells hold n widths and n-1 gaps, so span times step minus one gap; it also accepts
     * fractional spans during a drag, e.g. 1.5 cells at width 100 and gap 10 give 155.
     */
    private float getWidthOfWidget(float spanx) {
        float stepX = mSESceneManager.mCellWidth + mSESceneManager.mWidthGap;
        return spanx * stepX - mSESceneManager.mWidthGap;
    }
    
    private float getHeightOfWidget(float spany) {
        float stepY = mSESceneManager.mCellHeight + mSESceneManager.mHeightGap;
        return spany * stepY - mSESceneManager.mHeightGap;
    }

    /**
     * The rectangle's center in cells times the step, minus half the grid, centers the grid on the
     * wall's origin, and half the padding difference shifts it. Z is flipped because rows go down
     * while +Z points up. E.g. 4 columns with step 110 and a rectangle from column 1 spanning 2
     * have center 2*110 - 220 = 0 before the padding shift.
     */
    private SEVector3f getResizeRectPostion(RectF rect){
        float cellDx = mSESceneManager.mCellWidth + mSESceneManager.mWidthGap;
        float cellDy = mSESceneManager.mCellHeight + mSESceneManager.mHeightGap;
        float x = (rect.left + rect.width() / 2) * cellDx
                      - mSESceneManager.mCellCountX * cellDx / 2
                      + (mSESceneManager.mWallPaddingLeft - mSESceneManager.mWallPaddingRight) / 2.0f;
        float z = mSESceneManager.mCellCountY * cellDy / 2 
                    - (rect.top + rect.height() / 2) * cellDy
                    + (mSESceneManager.mWallPaddingBottom - mSESceneManager.mWallPaddingTop) / 2.0f;
        
        return new SEVector3f(x, 0.0f, z);
    }
    
    /**
     * Same placement for whole-cell rectangles; the division by 2.0f keeps half cells that integer
     * division would drop, e.g. width 1 gives a center offset of 0.5.
     */
    private SEVector3f getResizeRectPostion(Rect rect){
        float cellDx = mSESceneManager.mCellWidth + mSESceneManager.mWidthGap;
        float cellDy = mSESceneManager.mCellHeight + mSESceneManager.mHeightGap;
        float x = (rect.left + rect.width() / 2.0f) * cellDx
                      - mSESceneManager.mCellCountX * cellDx / 2
                      + (mSESceneManager.mWallPaddingLeft - mSESceneManager.mWallPaddingRight) / 2.0f;
        float z = mSESceneManager.mCellCountY * cellDy / 2 
                    - (rect.top + rect.height() / 2.0f) * cellDy
                    + (mSESceneManager.mWallPaddingBottom - mSESceneManager.mWallPaddingTop) / 2.0f;
        
        return new SEVector3f(x, 0.0f, z);
    }
    
    /**
     * Builds a free-cell grid of the wall from every other NormalObject's slot, then adjusts a
     * copy of the committed rectangle toward the target. Inward moves of the grabbed edges are
     * taken as they are. An outward move adds one column or row at a time and stops at the first
     * one that has a taken cell within the current span. Columns are done before rows, so the row
     * check uses the new width. E.g. LEFT_TOP from (2,1,4,3) toward left 0, with column 1 free and
     * column 0 taken, gives left 1.
     */
    private Rect getMaxCanSlotRect(Rect from, Rect to, START_POSITION startPostion){
        // indexed as [row][column]
        boolean[][] freeSlot = new boolean[mSESceneManager.mCellCountY][mSESceneManager.mCellCountX];
        
        for(int i = 0; i < mSESceneManager.mCellCountY; i++){
            for(int j = 0; j < mSESceneManager.mCellCountX; j++){
                freeSlot[i][j] = true;
            }
        }
        
        for (SEObject child: mWall.mChildObjects) {
        	
            if (child instanceof NormalObject && child != this) {
                NormalObject normal = (NormalObject) child;
                
                ObjectInfo.ObjectSlot pre = normal.getObjectInfo().mObjectSlot;
                int startY = pre.mStartY;
                int startX = pre.mStartX;
                float spanx = pre.mSpanX;
                float spany = pre.mSpanY;
                
                // A slot covers cells from start up to start plus span, exclusive; the spans are
                // floats here and are compared against the integer loop counters.
                for(int i = startY; i < startY + spany; i++){
                    for(int j = startX; j < startX + spanx; j++){
                        freeSlot[i][j] = false;
                    }
                }
            }
        }
        
        // A copy, so the caller's committed rectangle is left as it is.
        Rect maxRect = new Rect(from);
        
        switch(startPostion){
        case LEFT_TOP:{
            // If neither grabbed edge moved, the committed rectangle is returned unchanged.
            if(to.left != maxRect.left || to.top != maxRect.top){
                // Moving an edge inward frees cells and so needs no check; the loops below only
                // run for edges that grow outward.
                if(to.left >= maxRect.left){
                    maxRect.left = to.left;
                }
                
                if(to.top >= maxRect.top){
                    maxRect.top = to.top;
                }
                
                if(to.left < maxRect.left){
                    for(int i = maxRect.left - 1; i >= to.left; i--){
                        boolean ok = true;
                        for(int j = maxRect.top; j <= maxRect.bottom - 1; j++){
                            if(!freeSlot[j][i]){
                                ok = false;
                                break;
                            }
                        }
                        
                        if(ok){
                            maxRect.left = i;
                        }else{
                            break;
                        }
                    }
                }
                
                if(to.top < maxRect.top){
                    for(int i = maxRect.top - 1; i >= to.top; i--){
                        boolean ok = true;
                        for(int j = maxRect.left; j <= maxRect.right - 1; j++){
                            if(!freeSlot[i][j]){
                                ok = false;
                                break;
                            }
                        }
                        
                        if(ok){
                            maxRect.top = i;
                        }else{
                            break;
                        }
                    }
                }
            }
            
            break;
        }
        case RIGHT_TOP:{
            if(to.right != maxRect.right || to.top != maxRect.top){
                if(to.right <= maxRect.right){
                    maxRect.right = to.right;
                }
                
                if(to.top >= maxRect.top){
                    maxRect.top = to.top;
                }
                
                if(to.right > maxRect.right){
                    // Each new column is checked over the current rows; right becomes i + 1
                    // because right is exclusive.
                    for(int i = maxRect.right; i <= to.right - 1; i++){
                        boolean ok = true;
                        for(int j = maxRect.top; j <= maxRect.bottom - 1; j++){
                            if(!freeSlot[j][i]){
                                ok = false;
                                break;
                            }
                        }
                        
                        if(ok){
                            maxRect.right = i + 1;
                        }else{
                            break;
                        }
                    }
                }
                
                if(to.top < maxRect.top){
                    for(int i = maxRect.top - 1; i >= to.top; i--){
                        boolean ok = true;
                        for(int j = maxRect.left; j <= maxRect.right - 1; j++){
                            if(!freeSlot[i][j]){
                                ok = false;
                                break;
                            }
                        }
                        
                        if(ok){
                            maxRect.top = i;
                        }else{
                            break;
                        }
                    }
                }
            }
           
            break;
        }
        case LEFT_BOTTOM:{
            if(to.left != maxRect.left || to.bottom != maxRect.bottom){
                if(to.left >= maxRect.left){
                    maxRect.left = to.left;
                }
                
                if(to.bottom <= maxRect.bottom){
                    maxRect.bottom = to.bottom;
                }
                
                if(to.left < maxRect.left){
                    for(int i = maxRect.left - 1; i >= to.left; i--){
                        boolean ok = true;
                        for(int j = maxRect.top; j <= maxRect.bottom - 1; j++){
                            if(!freeSlot[j][i]){
                                ok = false;
                                break;
                            }
                        }
                        
                        if(ok){
                            maxRect.left = i;
                        }else{
                            break;
                        }
                    }
                }
                
                // Rows are added downward while each is free across the current width, and bottom
                // ends one past the last free row.
                if(to.bottom > maxRect.bottom){
                    for(int i = maxRect.bottom - 1; i < to.bottom; i++){
                        boolean ok = true;
                        for(int j = maxRect.left; j <= maxRect.right - 1; j++){
                            if(!freeSlot[i][j]){
                                ok = false;
                                break;
                            }
                        }
                        
                        if(ok){
                            maxRect.bottom = i + 1;
                        }else{
                            break;
                        }
                    }
                }
            }
            
            break;
        }
        case RIGHT_BOTTOM:{
            if(to.right != maxRect.right || to.bottom != maxRect.bottom){
                if(to.right <= maxRect.right){
                    maxRect.right = to.right;
                }
                
                if(to.bottom <= maxRect.bottom){
                    maxRect.bottom = to.bottom;
                }
                
                if(to.right > maxRect.right){
                    for(int i = maxRect.right; i <= to.right - 1; i++){
                        boolean ok = true;
                        for(int j = maxRect.top; j <= maxRect.bottom - 1; j++){
                            if(!freeSlot[j][i]){
                                ok = false;
                                break;
                            }
                        }
                        
                        if(ok){
                            maxRect.right = i + 1;
                        }else{
                            break;
                        }
                    }
                }
                
                if(to.bottom > maxRect.bottom){
                    for(int i = maxRect.bottom; i <= to.bottom - 1; i++){
                        boolean ok = true;
                        for(int j = maxRect.left; j <= maxRect.right - 1; j++){
                            if(!freeSlot[i][j]){
                                ok = false;
                                break;
                            }
                        }
                        
                        if(ok){
                            maxRect.bottom = i + 1;
                        }else{
                            break;
                        }
                    }
                }
            }
            
            break;
        }
        }
        
        return maxRect;
    }
    
    public void bind(){
        // Works only after initStatus. On the UI thread it creates the host view for the stored
        // widget id, gives it the scaled pixel size, links it to this object, sets its
        // translationY to minus its own layout height, and adds it to the workspace.
        if(hasInit()){
            mSESceneManager.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    AppWidgetProviderInfo appWidgetInfo = mSESceneManager.getAppWidgetManager().getAppWidgetInfo(getObjectInfo().mAppWidgetId);
                    
                    final int id = getObjectInfo().mAppWidgetId;
                    HomeWidgetHostView hostView = (HomeWidgetHostView)
                            mSESceneManager.getAppWidgetHost().createView(getContext(), id, appWidgetInfo);
                    
                    float parasOfWidget = getScaleParasOfWidget();
                    int w = (int) (mWidth * parasOfWidget);
                    int h = (int) (mHeight * parasOfWidget);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                    hostView.setLayoutParams(params);
                    
                    setWidgetHostView(hostView);
                    hostView.setImageSize(mWidth, mHeight);
                    hostView.setTag(WidgetObject.this);
                    
                    mWidget.setTranslationY(-mWidget.getLayoutParams().height);
                    mSESceneManager.getWorkSpace().addView(hostView);
                }});
        }
    }
    
    private void requestWidgetLayout(){
        // Reapplies bind's layout steps to the existing host view after mWidth and mHeight change,
        // and lays it out at the new size at once instead of waiting for the next layout pass.
        mSESceneManager.runInUIThread(new Runnable() {
            @Override
            public void run() {
                float parasOfWidget = getScaleParasOfWidget();
                int w = (int) (mWidth * parasOfWidget);
                int h = (int) (mHeight * parasOfWidget);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                
                mWidget.setLayoutParams(params);
                mWidget.layout(0, 0, params.width, params.height);
                
                setWidgetHostView(mWidget);
                mWidget.setImageSize(mWidth, mHeight);
                mWidget.setTag(WidgetObject.this);
                
                mWidget.setTranslationY(-mWidget.getLayoutParams().height);
                mWidget.requestLayout();
                }});
    }

    /**
     * Factor from scene units to host-view pixels: 1 on large screens, otherwise the camera width
     * plus a fixed margin divided by the wall width inside its paddings. The same factor is used
     * in bind, requestWidgetLayout and dispatchTouchEvent, so touch mapping and layout agree.
     */
    private float getScaleParasOfWidget() {
        if(SESceneManager.getInstance().isScreenLarge()){
            return 1.0f;
        }else{
            int suggestedWidth = getCamera().getWidth() + 2 * 8;
            
            float paras = suggestedWidth / (mSESceneManager.mWallWidth
                                                - mSESceneManager.mWallPaddingLeft - mSESceneManager.mWallPaddingRight);
            
            return paras;
        }
    }
    
    @Override
    public void onRelease() {
        super.onRelease();
        unbind();
        
        mHasBeenReleased = true;
    }
    
    
    /**
     * Only after init, matching bind: on the UI thread it removes the host view from the workspace
     * and deletes the widget id from the AppWidgetHost, so the id is no longer bound to this host.
     */
    private void unbind(){
        if(hasInit()){
            mSESceneManager.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mSESceneManager.getWorkSpace().removeView(mWidget);
                    mSESceneManager.getAppWidgetHost().deleteAppWidgetId(getObjectInfo().mAppWidgetId);
                }});
        }
    }
    
    /**
     * Scans the installed providers in order and returns the first whose provider component equals
     * the given one, or null when none matches.
     */
    public static AppWidgetProviderInfo findWidgetByComponent(Context context, ComponentName compont) {
        AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> providers = appWidgetMgr.getInstalledProviders();
        AppWidgetProviderInfo info = null;
        Iterator<AppWidgetProviderInfo> iter = providers.iterator();
        while(iter.hasNext()){
            info = iter.next();
            if(info.provider.equals(compont)){
                return info;
            }
        }
        
        return null;
    }
    
    /**
     * set widget host view
     */
    public void setWidgetHostView(HomeWidgetHostView view) {
    	mWidget = view;
    	// The back link lets the host view reach this WidgetObject.
    	mWidget.setWidgetObject(this);
    }
    
    /**
     * get widget host view
     */
    public HomeWidgetHostView getWidgetHostView() {
    	return mWidget;
    }
    
}
