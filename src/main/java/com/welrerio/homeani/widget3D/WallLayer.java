package com.welrerio.homeani.widget3D;

import android.widget.Toast;

import com.welrerio.homeani.R;
import com.welrerio.homeani.SEVector.SEVector3f;
import com.welrerio.homeani.event.SEAnimFinishListener;
import com.welrerio.homeani.event.SETranslateAnimation;
import com.welrerio.homeani.object3D.SEObject;
import com.welrerio.homeani.object3D.TransParas;
import com.welrerio.homeani.scene.SE3DScene;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.widget3D.ObjectInfo.ObjectSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer of a wall: it places objects of slot type 1 (widgets, 3D objects) and 4 (icons) in
 * the wall's grid of mCellCountX by mCellCountY cells. A new object takes the first free cells,
 * row by row. A dragged object is dropped on the cells under the touch: an icon dropped on an
 * icon makes a folder of the two, and on a folder it joins the folder; otherwise the objects on
 * those cells make room, each moving to the free cells nearest to it, as a dock box does in the
 * desk, and the drop is refused when they find none (the object then goes back).
 */
public class WallLayer extends VesselLayer {
    private SESceneManager mSESceneManager = SESceneManager.getInstance();

    public WallLayer(SE3DScene scene, VesselObject vesselObject) {
        super(scene, vesselObject);
    }

    @Override
    public boolean canHandleSlot(NormalObject object) {
        int slotType = object.getObjectInfo().mSlotType;
        return slotType == 1 || slotType == 4;
    }

    /** Only the drop does something here; the house moves the object meanwhile. */
    @Override
    public boolean onObjectMoveEvent(ACTION action, SEVector3f location) {
        if (action != ACTION.FINISH) {
            return true;
        }
        NormalObject object = getOnMoveObject();
        SEVector3f local = location.subtract(getVesselObject().getAbsoluteTranslate());
        return drop(object, calculateSlot(object, local));
    }

    @Override
    public boolean placeObjectToVessel(NormalObject normalObject) {
        boolean[][] used = getUsedCells(normalObject, null);
        ObjectSlot slot = searchFreeSlot(spanX(normalObject), spanY(normalObject), used, null);
        if (slot == null) {
            // A full wall refuses the new object: it leaves the scene and the database (an app
            // that is no longer fresh offers no uninstall), and the user is told.
            normalObject.setIsFresh(false);
            normalObject.handleOutsideRoom();
            mSESceneManager.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mSESceneManager.getContext(), R.string.no_room, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
        normalObject.changeParent(getVesselObject());
        setSlot(normalObject, slot);
        normalObject.getUserTransParas().set(getVesselObject().getSlotTransParas(normalObject.getObjectSlot()));
        normalObject.setUserTransParas();
        settle(normalObject);
        return true;
    }

    private boolean drop(NormalObject object, ObjectSlot slot) {
        List<NormalObject> occupants = getOccupants(object, slot);
        if (occupants.size() == 1 && isIcon(object)) {
            NormalObject occupant = occupants.get(0);
            if (occupant instanceof Folder) {
                ((Folder) occupant).addIcon(object);
                return true;
            }
            if (isIcon(occupant)) {
                Folder folder = ((AppObject) occupant).changeToFolder();
                folder.getUserTransParas().set(getVesselObject().getSlotTransParas(folder.getObjectSlot()));
                folder.setUserTransParas();
                folder.getObjectInfo().saveToDB();
                folder.addIcon(occupant);
                folder.addIcon(object);
                return true;
            }
        }
        // The cells of the drop are taken first; each object there then needs free cells of its own.
        boolean[][] used = getUsedCells(object, occupants);
        mark(used, slot);
        List<ObjectSlot> moves = new ArrayList<ObjectSlot>();
        for (NormalObject occupant : occupants) {
            ObjectSlot free = searchFreeSlot(spanX(occupant), spanY(occupant), used, occupant.getObjectSlot());
            if (free == null) {
                return false;
            }
            mark(used, free);
            moves.add(free);
        }
        for (int i = 0; i < occupants.size(); i++) {
            moveToSlot(occupants.get(i), moves.get(i), false);
        }
        moveToSlot(object, slot, true);
        return true;
    }

    /**
     * Takes the object into the wall (a dragged object comes from the content object, where its
     * translate is a world position) and animates it to the slot, which is saved at the end.
     */
    private void moveToSlot(final NormalObject object, ObjectSlot slot, final boolean dragged) {
        SEVector3f from;
        if (object.getParent() == getVesselObject()) {
            from = object.getUserTranslate().clone();
        } else {
            from = object.getUserTranslate().subtract(getVesselObject().getAbsoluteTranslate());
            object.changeParent(getVesselObject());
        }
        setSlot(object, slot);
        TransParas des = getVesselObject().getSlotTransParas(object.getObjectSlot());
        object.getUserTransParas().set(des);
        object.getUserTransParas().mTranslate = from;
        object.setUserTransParas();
        // One frame per 20 units of distance, at least one, as the desk's drop.
        int frames = Math.max(1, (int) (des.mTranslate.subtract(from).getLength() / 20f));
        SETranslateAnimation animation = new SETranslateAnimation(getScene(), object, from, des.mTranslate, frames);
        animation.setAnimFinishListener(new SEAnimFinishListener() {
            @Override
            public void onAnimationfinish() {
                if (dragged) {
                    settle(object);
                } else {
                    object.getObjectInfo().updateSlotDB();
                    object.onSlotSuccess();
                }
            }
        });
        animation.execute();
    }

    private void setSlot(NormalObject object, ObjectSlot slot) {
        ObjectSlot objectSlot = object.getObjectSlot();
        objectSlot.mStartX = slot.mStartX;
        objectSlot.mStartY = slot.mStartY;
        objectSlot.mSpanX = spanX(object);
        objectSlot.mSpanY = spanY(object);
        objectSlot.mSlotIndex = getVesselObject().getObjectSlot().mSlotIndex;
        objectSlot.mVesselID = getVesselObject().getObjectInfo().mID;
    }

    private void settle(NormalObject object) {
        object.getObjectInfo().updateSlotDB();
        object.handleSlotSuccess();
    }

    private static boolean isIcon(NormalObject object) {
        return object instanceof AppObject && object.getObjectInfo().mSlotType == 4;
    }

    private int spanX(NormalObject object) {
        return Math.min(Math.max(1, object.getObjectSlot().mSpanX), mSESceneManager.mCellCountX);
    }

    private int spanY(NormalObject object) {
        return Math.min(Math.max(1, object.getObjectSlot().mSpanY), mSESceneManager.mCellCountY);
    }

    /**
     * The cells that the object covers with its centre at the given point of the wall (relative
     * to the wall centre), kept inside the grid. It inverts Wall.getSlotTransParas.
     */
    private ObjectSlot calculateSlot(NormalObject object, SEVector3f local) {
        SESceneManager sm = mSESceneManager;
        float gridSizeX = sm.mCellWidth + sm.mWidthGap;
        float gridSizeY = sm.mCellHeight + sm.mHeightGap;
        float x = local.getX() - (sm.mWallPaddingLeft - sm.mWallPaddingRight) / 2.0f;
        float z = local.getZ() - (sm.mWallPaddingBottom - sm.mWallPaddingTop) / 2.0f;
        float column = (x + sm.mCellCountX * gridSizeX / 2.0f) / gridSizeX;
        float row = (sm.mCellCountY * gridSizeY / 2.0f - z) / gridSizeY;
        ObjectSlot slot = new ObjectSlot();
        slot.mSpanX = spanX(object);
        slot.mSpanY = spanY(object);
        slot.mStartX = clamp(Math.round(column - slot.mSpanX / 2.0f), sm.mCellCountX - slot.mSpanX);
        slot.mStartY = clamp(Math.round(row - slot.mSpanY / 2.0f), sm.mCellCountY - slot.mSpanY);
        return slot;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /** The other objects on the wall that share a cell with the slot. */
    private List<NormalObject> getOccupants(NormalObject object, ObjectSlot slot) {
        List<NormalObject> occupants = new ArrayList<NormalObject>();
        for (SEObject child : getVesselObject().mChildObjects) {
            if (child instanceof NormalObject && child != object) {
                ObjectSlot s = ((NormalObject) child).getObjectSlot();
                if (s != null && s.mStartX < slot.mStartX + slot.mSpanX && slot.mStartX < s.mStartX + s.mSpanX
                        && s.mStartY < slot.mStartY + slot.mSpanY && slot.mStartY < s.mStartY + s.mSpanY) {
                    occupants.add((NormalObject) child);
                }
            }
        }
        return occupants;
    }

    /** The cells taken by the objects on the wall, leaving out the object and those in except. */
    private boolean[][] getUsedCells(NormalObject object, List<NormalObject> except) {
        boolean[][] used = new boolean[mSESceneManager.mCellCountY][mSESceneManager.mCellCountX];
        for (SEObject child : getVesselObject().mChildObjects) {
            if (child instanceof NormalObject && child != object && (except == null || !except.contains(child))) {
                ObjectSlot s = ((NormalObject) child).getObjectSlot();
                if (s != null) {
                    mark(used, s);
                }
            }
        }
        return used;
    }

    private static void mark(boolean[][] used, ObjectSlot slot) {
        for (int y = Math.max(0, slot.mStartY); y < Math.min(used.length, slot.mStartY + slot.mSpanY); y++) {
            for (int x = Math.max(0, slot.mStartX); x < Math.min(used[y].length, slot.mStartX + slot.mSpanX); x++) {
                used[y][x] = true;
            }
        }
    }

    /**
     * Free cells for a spanX by spanY object: the first ones row by row, or with near set the
     * ones whose start is nearest to near's start. null when none are free.
     */
    private static ObjectSlot searchFreeSlot(int spanX, int spanY, boolean[][] used, ObjectSlot near) {
        ObjectSlot best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int y = 0; y + spanY <= used.length; y++) {
            for (int x = 0; x + spanX <= used[y].length; x++) {
                if (!isFree(used, x, y, spanX, spanY)) {
                    continue;
                }
                int distance = near == null ? 0
                        : (x - near.mStartX) * (x - near.mStartX) + (y - near.mStartY) * (y - near.mStartY);
                if (best == null || distance < bestDistance) {
                    best = new ObjectSlot();
                    best.mStartX = x;
                    best.mStartY = y;
                    best.mSpanX = spanX;
                    best.mSpanY = spanY;
                    bestDistance = distance;
                    if (near == null) {
                        return best;
                    }
                }
            }
        }
        return best;
    }

    private static boolean isFree(boolean[][] used, int x, int y, int spanX, int spanY) {
        for (int j = y; j < y + spanY; j++) {
            for (int i = x; i < x + spanX; i++) {
                if (used[j][i]) {
                    return false;
                }
            }
        }
        return true;
    }
}
