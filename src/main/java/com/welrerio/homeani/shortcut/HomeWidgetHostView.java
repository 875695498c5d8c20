package com.welrerio.homeani.shortcut;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.widget3D.WidgetObject;

/**
 * The view of an app widget on a wall. It lies in the WorkSpace, moved up out of sight by its own
 * height (the scene manager's AppWidgetHost creates it, WidgetObject places it), and gets the
 * touches WidgetObject maps onto it; whenever it draws, its picture is also drawn into the texture
 * of its WidgetObject, at the image size.
 */
public class HomeWidgetHostView extends AppWidgetHostView {
    private WidgetObject mWidgetObject;
    private int mImageWidth;
    private int mImageHeight;

    public HomeWidgetHostView(Context context) {
        super(context);
    }

    public void setWidgetObject(WidgetObject widgetObject) {
        mWidgetObject = widgetObject;
    }

    /** The part of the (power-of-two) texture that the widget's rectangle shows. */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mWidgetObject == null || mImageWidth <= 0 || mImageHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = SEHomeUtils.createEmptyBitmap(SEHomeUtils.higherPower2(mImageWidth),
                SEHomeUtils.higherPower2(mImageHeight));
        Canvas textureCanvas = new Canvas(bitmap);
        textureCanvas.scale((float) mImageWidth / getWidth(), (float) mImageHeight / getHeight());
        super.dispatchDraw(textureCanvas);
        final int imageData = SEObject.loadImageData(bitmap);
        // The key WidgetObject gave the rectangle it shows.
        final String imageKey = mWidgetObject.mName + "_imageKey";
        new SECommand(mWidgetObject.getScene()) {
            @Override
            public void run() {
                SEObject.addImageData_JNI(imageKey, imageData);
            }
        }.execute();
    }
}
