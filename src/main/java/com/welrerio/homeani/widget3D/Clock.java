package com.welrerio.homeani.widget3D;

import com.welrerio.homeani.SEVector;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;

import java.util.Calendar;

/**
 * The wall clock (model group_clock): its hour, minute and second hands show the time of the
 * default time zone. It is one of the scene manager's time callbacks, which the home's receiver
 * calls on every minute's tick and when the time or the time zone changes.
 */
public class Clock extends NormalObject implements SESceneManager.TimeChangeCallBack {
    private SEObject mHourHand;
    private SEObject mMinuteHand;
    private SEObject mSecondHand;

    public Clock(SE3DScene scene, String name, int index) {
        super(scene, name, index);
    }

    @Override
    public void initStatus(SE3DScene scene) {
        super.initStatus(scene);
        // The model's parts are the face, then the hour, minute and second hands.
        String[] parts = getObjectInfo().mModelInfo.mChildNames;
        mHourHand = new SEObject(getScene(), parts[1], mIndex);
        mMinuteHand = new SEObject(getScene(), parts[2], mIndex);
        mSecondHand = new SEObject(getScene(), parts[3], mIndex);
        if (!SESceneManager.getInstance().mTimeCallBacks.contains(this)) {
            SESceneManager.getInstance().mTimeCallBacks.add(this);
        }
        showTime();
        setHasInit(true);
    }

    /** Called on the UI thread; the hands turn on the GL thread. */
    public void onTimeChanged() {
        new SECommand(getScene()) {
            @Override
            public void run() {
                showTime();
            }
        }.execute();
    }

    /**
     * The wall lies in the x-z plane and the camera looks along +y, so a positive turn about y
     * moves a hand clockwise from 12 (+z).
     */
    private void showTime() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        mHourHand.setRotate(new SEVector.SERotate(hour * 30 + minute * 0.5f, 0, 1, 0), true);
        mMinuteHand.setRotate(new SEVector.SERotate(minute * 6 + second * 0.1f, 0, 1, 0), true);
        mSecondHand.setRotate(new SEVector.SERotate(second * 6, 0, 1, 0), true);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        SESceneManager.getInstance().mTimeCallBacks.remove(this);
    }
}
