package com.welrerio.homeani.scene;

import android.content.ContentResolver;
import android.database.Cursor;

import com.welrerio.homeani.LoadResThread;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.ModelInfo;
import com.welrerio.homeani.main.ProviderUtils;
import com.welrerio.homeani.object3D.SEObjectGroup;
import com.welrerio.homeani.widget3D.NormalObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The models of the scene by name (the model_info rows) and the loading of their engine data. The
 * models the scene's objects use are loaded before the objects (loadPreLoadModel), the others
 * after them (loadAfterLoadModel); an object of a model gets its engine instance from create.
 */
public class ModelObjectsManager {
    public HashMap<String, ModelInfo> mModels = new HashMap<String, ModelInfo>();
    private final Set<String> mLoaded = new HashSet<String>();

    public ModelInfo findModelInfo(String name) {
        return mModels.get(name);
    }

    /**
     * Reads the model_info rows into mModels and loads the data of the models that the scene's
     * object rows name, on the loader thread; finish then runs on the GL thread.
     */
    public void loadPreLoadModel(final SE3DScene scene, final Runnable finish) {
        LoadResThread.getInstance().process(new Runnable() {
            @Override
            public void run() {
                readModels(scene);
                Set<String> used = usedModelNames(scene);
                List<ModelInfo> models = new ArrayList<ModelInfo>();
                for (ModelInfo info : mModels.values()) {
                    if (used.contains(info.mName)) {
                        models.add(info);
                    }
                }
                load(scene, models, finish);
            }
        });
    }

    /**
     * Loads the data of the models not loaded yet, on the loader thread; finish then runs on the
     * GL thread.
     */
    public void loadAfterLoadModel(final SE3DScene scene, final Runnable finish) {
        LoadResThread.getInstance().process(new Runnable() {
            @Override
            public void run() {
                load(scene, new ArrayList<ModelInfo>(mModels.values()), finish);
            }
        });
    }

    private void readModels(SE3DScene scene) {
        ContentResolver cr = scene.getContext().getContentResolver();
        Cursor cursor = cr.query(ProviderUtils.ModelColumns.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ModelInfo info = ModelInfo.CreateFromDB(cursor, SESceneManager.getWritableDatabases());
                ModelInfo old = mModels.get(info.mName);
                // Instances already in the scene stay with the model they were made from.
                if (old != null) {
                    info.mInstances = old.mInstances;
                }
                mModels.put(info.mName, info);
            }
            cursor.close();
        }
    }

    private Set<String> usedModelNames(SE3DScene scene) {
        Set<String> names = new HashSet<String>();
        ContentResolver cr = scene.getContext().getContentResolver();
        Cursor cursor = cr.query(ProviderUtils.ObjectInfoColumns.CONTENT_URI, new String[] {"name"},
                "sceneName=? AND isNativeObj=1", new String[] {scene.mSceneName}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
            cursor.close();
        }
        return names;
    }

    private void load(SE3DScene scene, List<ModelInfo> models, final Runnable finish) {
        for (ModelInfo info : models) {
            loadData(info);
        }
        new SECommand(scene) {
            @Override
            public void run() {
                if (finish != null) {
                    finish.run();
                }
            }
        }.execute();
    }

    /**
     * Hands a model's parts, images and size to the engine, once.
     */
    private void loadData(ModelInfo info) {
        synchronized (mLoaded) {
            if (!mLoaded.add(info.mName)) {
                return;
            }
        }
        String[] partImages = new String[info.mChildNames.length];
        for (int i = 0; i < partImages.length && i < info.mImageNames.size(); i++) {
            partImages[i] = info.mImageNames.get(i);
        }
        NativeEngine.loadModel(info.mName, info.mChildNames, partImages, info.mImageNames.toArray(new String[0]),
                info.mImagePaths.toArray(new String[0]),
                size(info.mModelSizeX, info.mSpanX, SESceneManager.getInstance().mCellWidth),
                size(info.mModelSizeY, info.mSpanY, SESceneManager.getInstance().mCellHeight));
    }

    /**
     * A model's size is its own, or else its span in cells.
     */
    private static float size(float modelSize, int span, float cellSize) {
        return modelSize > 0 ? modelSize : span * cellSize;
    }

    /**
     * Registers obj as an instance of its model and has the engine make it under its parent (the
     * group it was added to), with its parts, on the GL thread; finish runs there after.
     */
    public void create(final SEObjectGroup parent, final NormalObject obj, final Runnable finish) {
        final ModelInfo info = obj.getObjectInfo().mModelInfo;
        info.register(obj);
        new SECommand(obj.getScene()) {
            @Override
            public void run() {
                // A model added after the scene loaded gets its data now.
                loadData(info);
                NativeEngine.createModelInstance(info.mName, obj);
                if (finish != null) {
                    finish.run();
                }
            }
        }.execute();
    }
}
