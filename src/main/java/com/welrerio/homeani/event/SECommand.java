package com.welrerio.homeani.event;

import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;

/**
 * A unit of work on the scene graph. execute() queues it for the GL thread, which runs every
 * queued command once a frame and drops those that report isFinish(). A plain command is
 * finished after one run; commands that span frames (animations) override isFinish() and stop().
 */
public abstract class SECommand {

    /**
     * scene is the scene the command works on; all scenes share the scene manager's queue.
     */
    public SECommand(SE3DScene scene) {
    }

    public void execute() {
        SESceneManager.getInstance().addCommand(this);
    }

    public boolean isFinish() {
        return true;
    }

    public void stop() {
    }

    /**
     * Runs on the GL thread.
     */
    public abstract void run();
}
