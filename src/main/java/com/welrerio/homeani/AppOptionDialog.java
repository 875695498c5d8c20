/*
 * Edits one ObjectInfo (icon bitmap, custom label, launch component) through a dialog whose list
 * offers three options, and reports the result only if the user confirms. A click on the option
 * list starts one of three flows: an icon chooser, an inline label editor or a grid of apps or
 * shortcuts. Each flow writes straight into objInfo and posts a message to the handler, which
 * refreshes the preview icon and label on the handler's thread. changeType holds the kind of the
 * last flow opened. On dismiss, a confirmed dialog passes objInfo and changeType to
 * OnDialogFinished; otherwise objInfo is dropped. In both cases the current thread's Looper is
 * then quit.
 */
package com.welrerio.homeani;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.homeani.main.ItemInfoCollector;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.ItemInfo;
import com.welrerio.homeani.widget3D.ObjectInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the option list, the two bottom buttons and its own dismissal, so
 * all three routes lead back into this instance's state.
 */
public class AppOptionDialog extends BaseDialog implements View.OnClickListener, DialogInterface.OnDismissListener, AdapterView.OnItemClickListener
{
    private static final String TAG = "AppOptionDialog";
    
    /**
     * Request codes passed to SESceneManager.startActivityForResult, so the result can tell a
     * plain image pick (8001) from a pick with crop (8002).
     */
    public static final int REQUESTCODE_APPOPTION_GETIMAGE = 8001;
    public static final int REQUESTCODE_APPOPTION_GETIMAGE2 = 8002;
    
    /**
     * Positions in the main option list. They must match the order built by generateOptionContent:
     * icon, then label, then action.
     */
    private static final int OPTION_INDEX_SETICON = 0;
    /**
     * Positions in the icon chooser. They start at 0 again because they index a different list,
     * the array built by generateIconOptionContent.
     */
    private static final int OPTION_INDEX_SETICON_SELECT = 0;
    private static final int OPTION_INDEX_SETICON_SELECTANDCROP = 1;
    private static final int OPTION_INDEX_SETICON_RECOVERYICON = 2;
    private static final int OPTION_INDEX_SETICON_SELECTBYTHEME = 3;
    private static final int OPTION_INDEX_SETLABEL = 1;
    private static final int OPTION_INDEX_SETACTION = 2;
    
    /**
     * Values reported as changeType to OnDialogFinished. The label editor and the icon chooser
     * both report 1.
     */
    public static final int OPTION_TYPE_CHANGEIMAGEANDLABEL = 1;
    public static final int OPTION_TYPE_CHANGEACTION = 2;
    
    /**
     * Values of Message.what sent to handler so preview updates run on the handler's thread.
     */
    private static final int MESSAGE_NOTIFY_REFRESH_ICON = 1;
    private static final int MESSAGE_NOTIFY_REFRESH_LABEL = 2;
    
    /**
     * Compared with ObjectInfo.mType. Any type other than "Shortcut" is treated as an app in the
     * action flow.
     */
    private static final String OBJECT_TYPE_SHORTCUT = "Shortcut";
    private static final String OBJECT_TYPE_APP = "App";
    
    private Context context;
    private LayoutInflater inflater;
    
    /**
     * The object being edited. Flows change its fields in place, before confirmation. It is set to
     * null when the dialog closes without confirming.
     */
    private ObjectInfo objInfo;
    
    private LinearLayout rootLayout;
    private ListView options;
    private ImageView icon;
    private TextView label;
    /**
     * Inline editor shown in place of label while the label flow is open. Its watcher writes each
     * edit into objInfo.mCustomLabel.
     */
    private EditText lableInput;
    private TextView btnConfirm;
    private TextView btnCancel;
    /**
     * Holds the confirm and cancel buttons. Both visibility setters toggle it.
     */
    private LinearLayout btnArea;
    
    /**
     * Copy of objInfo.mType taken in init. The grid's check listener reads it to decide whether to
     * rebuild mShortcutUrl.
     */
    private String objType;
    /**
     * Set by the bottom buttons just before dismiss(). onDismiss reads it, and any other way of
     * closing, such as a touch outside, leaves it false.
     */
    private boolean confirm = false;
    /**
     * Starts at -1, meaning no option was opened. Each flow overwrites it when it opens, so the
     * last flow opened wins, whether or not it changed anything.
     */
    private int changeType;
    /**
     * The secondary dialog opened last, either the action grid or the theme icon pool. The icon
     * chooser AlertDialog is not kept here.
     */
    private BaseDialog curDialog = null;
    
    /**
     * Called from onDismiss only when confirm is true.
     */
    public OnDialogFinished mDialogFinished;
    public OnButtomButtonClicked  mButtomButtonClicked;
    
    public AppOptionDialog(Context context, ObjectInfo objInfo)
    {
        super(context);
        init(context, objInfo);
    }
    
    public AppOptionDialog(Context context, ObjectInfo objInfo, int defStyle)
    {
        super(context, defStyle);
        init(context, objInfo);
    }
    
    public void setOnDialogFinished(OnDialogFinished listener)
    {
        this.mDialogFinished = listener;
    }
    
    public interface OnDialogFinished
    {
        public void onFinish(ObjectInfo objInfo, int changeType);
    }
    
    /**
     * Registering a listener also shows the button area.
     */
    public void setOnButtomButtonClicked(OnButtomButtonClicked listener)
    {
        setBottomButtonVisibility(View.VISIBLE);
        this.mButtomButtonClicked = listener;
    }
    
    /**
     * which is DialogInterface.BUTTON_NEGATIVE or BUTTON_POSITIVE. It is sent before the dialog is
     * dismissed.
     */
    public interface OnButtomButtonClicked
    {
        public void onClick(int which);
    }
    
    /**
     * INVISIBLE is treated like GONE. Any other value leaves the area unchanged, and nothing
     * happens before init has found btnArea.
     */
    public void setButtonAreaVisibility(int visiable)
    {
        switch (visiable)
        {
            case View.VISIBLE:
                if (btnArea != null)
                    btnArea.setVisibility(View.VISIBLE);
                break;
            case View.INVISIBLE:
            case View.GONE:
                if (btnArea != null)
                    btnArea.setVisibility(View.GONE);
                break;
        }
    }
    
    public void setPositiveButtonText(CharSequence ch)
    {
        if (btnConfirm != null)
            btnConfirm.setText(ch);
    }
    
    public void setNagetiveButtonText(CharSequence ch)
    {
        if (btnCancel != null)
            btnCancel.setText(ch);
    }
    
    /**
     * Has the same effect as setButtonAreaVisibility for each value.
     */
    public void setBottomButtonVisibility(int visiable)
    {
        switch (visiable)
        {
            case View.VISIBLE:
                if (btnArea != null)
                    btnArea.setVisibility(View.VISIBLE);
                break;
            case View.INVISIBLE:
            case View.GONE:
                if (btnArea != null)
                    btnArea.setVisibility(View.GONE);
                break;
        }
    }
    
    /**
     * objInfo must not be null, because its mType is read at the end. Views are looked up in the
     * inflated layout before any listener can fire.
     */
    private void init(Context context, ObjectInfo objInfo)
    {
        this.context = context;
        setObjectInfo(objInfo);
        // Registers this as its own dismiss listener, which is where the result is reported and
        // the Looper is quit.
        setOnDismissListener(this);
        this.inflater = LayoutInflater.from(context);
        View v = this.inflater.inflate(R.layout.select_dialog_appoption, null);
        options = (ListView) v.findViewById(R.id.appoption_optionlist);
        icon = (ImageView) v.findViewById(R.id.appoption_appicon);
        label = (TextView) v.findViewById(R.id.appoption_appname);
        btnConfirm = (TextView) v.findViewById(R.id.appoption_btn_confirm);
        btnCancel = (TextView) v.findViewById(R.id.appoption_btn_cancel);
        lableInput = (EditText) v.findViewById(R.id.appoption_appname_input);
        btnArea = (LinearLayout) v.findViewById(R.id.appoption_btn_buttonarea);
        
        label.setTextColor(Color.BLACK);
        btnConfirm.setTextColor(Color.WHITE);
        btnCancel.setTextColor(Color.WHITE);
        btnConfirm.setTextSize(BaseDialog.TEXTSIZE_BUTTON);
        btnCancel.setTextSize(BaseDialog.TEXTSIZE_BUTTON);
        
        options.setOnItemClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        
        setTitle(getContext().getString(R.string.appoptions_dialog_setting_title));
        setTitleTextSize(BaseDialog.TEXTSIZE_TITLE);
        // A touch outside closes the dialog with confirm still false, so it counts as a cancel.
        setCanceledOnTouchOutside(true);
        setView(v, 0, 0, 0, 0);
        
        this.changeType = -1;
        this.objType = objInfo.mType;
    }
    
    private void setObjectInfo(ObjectInfo objInfo)
    {
        this.objInfo = objInfo;
    }
    
    /**
     * A null bitmap is ignored completely. Otherwise the bitmap is stored in objInfo and the
     * preview is refreshed through the handler.
     */
    public void setAppIcon(Bitmap bmap)
    {
        if (bmap != null)
        {
            if (objInfo != null)
                objInfo.mShortcutIcon = bmap;
            this.handler.sendEmptyMessage(MESSAGE_NOTIFY_REFRESH_ICON);
        }
    }
    
    /**
     * Unlike setAppIcon, this stores null names too and always posts a refresh. The refresh also
     * closes the inline label editor.
     */
    public void setCustomName(String name)
    {
        if (objInfo != null)
            objInfo.mCustomLabel = name;
        this.handler.sendEmptyMessage(MESSAGE_NOTIFY_REFRESH_LABEL);
    }
    
    /**
     * A null list leaves the current adapter in place. Otherwise a new OptionAdapter replaces it.
     */
    public void setOptionItemList(List<String> items)
    {
        if (options != null)
        {
            if (items != null)
            {
                OptionAdapter adapter = new OptionAdapter(context, items);
                options.setAdapter(adapter);
            }
        }
    }
    
    /**
     * Returns null for a null context. The order of entries is what gives OPTION_INDEX_SETICON,
     * SETLABEL and SETACTION their meaning.
     */
    public static List<String> generateOptionContent(Context context)
    {
        List<String> content = null;
        if (context != null)
        {
            content = new ArrayList<String>();
            content.add(context.getString(R.string.appoptions_dialog_setting_customicon));
            content.add(context.getString(R.string.appoptions_dialog_setting_customlabel));
            content.add(context.getString(R.string.appoptions_dialog_setting_customaction));
        }
        return content;
    }
    
    /**
     * Entry order matches OPTION_INDEX_SETICON_SELECT through SELECTBYTHEME, which the chooser's
     * click handler switches on.
     */
    public static CharSequence[] generateIconOptionContent(Context context)
    {
        CharSequence[] content = null;
        if (context != null)
        {
            String selectFromPhone = context.getString(R.string.appoptions_dialog_seticon_select);
            String selectAndCropFromPhone = context.getString(R.string.appoptions_dialog_seticon_selectandcrop);
            String recovertIcon = context.getString(R.string.appoptions_dialog_seticon_recoveryicon);
            String selectFromThemeIconPool = context.getString(R.string.appoptions_dialog_seticon_selectbytheme);
            
            content = new CharSequence[] { selectFromPhone, selectAndCropFromPhone, recovertIcon,
                    selectFromThemeIconPool };
        }
        return content;
    }
    
    /**
     * Shows a single-choice list with no item checked (-1). A tap runs the matching icon source
     * and then closes the chooser.
     */
    private void startAppIconAlterDialog(Context context)
    {
        if (context != null)
        {
            final CharSequence[] chars = generateIconOptionContent(context);
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, R.layout.select_dialog_addtodesk,
                    R.id.dialog_addtodesk, chars) {
                
                // Sets each row's text from chars again, into the R.id.dialog_addtodesk view of
                // the row layout.
                @Override
                public View getView(int position, View convertView, android.view.ViewGroup parent)
                {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(R.id.dialog_addtodesk);
                    if (chars[position] != null)
                        tv.setText(chars[position]);
                    return v;
                };
            };
            
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Indices outside 0..3 run nothing, but the chooser still closes.
                            switch (whichButton)
                            {
                                case OPTION_INDEX_SETICON_SELECT:
                                    chooseImage();
                                    break;
                                case OPTION_INDEX_SETICON_SELECTANDCROP:
                                    chooseImageAndCrop();
                                    break;
                                case OPTION_INDEX_SETICON_RECOVERYICON:
                                    recoveryIcon(objInfo);
                                    break;
                                case OPTION_INDEX_SETICON_SELECTBYTHEME:
                                    chooseImageFromThemeIconPool();
                                    break;
                            }
                            dialog.dismiss();
                        }
                    }).create();
            // The divider and custom title are set after create() because they change the built
            // dialog, not the builder.
            dialog.getListView().setDivider(getContext().getResources().getDrawable(R.drawable.general_dialog_list_divider));
            
            View v = LayoutInflater.from(context).inflate(R.layout.select_dialog_title, null);
            TextView titleV = (TextView) v.findViewById(R.id.dialog_title);
            titleV.setText(context.getString(R.string.icon_setting));
            titleV.setTextSize(BaseDialog.TEXTSIZE_TITLE);
            titleV.setTextColor(Color.WHITE);
            dialog.setCustomTitle(v);
            dialog.show();
            // Recorded as soon as the chooser is shown, even if no icon source is picked
            // afterwards.
            this.changeType = OPTION_TYPE_CHANGEIMAGEANDLABEL;
        }
    }
    
    /**
     * Closing shows the plain label again. Opening swaps in the editor, pre-filled with the
     * current label when its trimmed text is non-empty.
     */
    private void setLabelInputMode(boolean open)
    {
        if (!open)
        {
            label.setVisibility(View.VISIBLE);
            lableInput.setVisibility(View.GONE);
        }
        else
        {
            label.setVisibility(View.GONE);
            lableInput.setVisibility(View.VISIBLE);
            String name = label.getText().toString();
            if (name != null)
            {
                if (!name.trim().equals(""))
                {
                    lableInput.setText(name);
                }
            }
            // Each edit is copied to objInfo.mCustomLabel at once, so the new label is in objInfo
            // before confirmation. On cancel, onDismiss drops objInfo anyway.
            lableInput.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    
                }
                
                @Override
                public void afterTextChanged(Editable s)
                {
                    if (s != null)
                    {
                        if (objInfo != null)
                            objInfo.mCustomLabel = s.toString();
                            
                    }
                }
            });
            this.changeType = OPTION_TYPE_CHANGEIMAGEANDLABEL;
        }
    }
    
    /**
     * Lists shortcuts or apps, depending on objInfo.mType, in a grid dialog. Checking one
     * retargets objInfo and copies its icon and label into the preview.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void startAppActionAlterDialog(Context context)
    {
        if (context != null)
        {
            ItemInfoCollector iic = new ItemInfoCollector(context);
            List mObjList = null;
            String title = null;
            if (objInfo.mType.equals(OBJECT_TYPE_SHORTCUT))
            {
                mObjList = iic.getShortCuts();
                title = context.getString(R.string.shortcut);
            }
            else
            {
                mObjList = iic.getApps();
                title = context.getString(R.string.app);
            }
            
            // With a null or empty list no dialog opens and changeType keeps its previous value.
            if (mObjList != null && mObjList.size() > 0)
            {
                View v = inflater.inflate(R.layout.select_dialog_singlecheck, null);
                TextView btnCancel = (TextView) v.findViewById(R.id.btn_cancel);
                btnCancel.setTextColor(Color.WHITE);
                btnCancel.setTextSize(BaseDialog.TEXTSIZE_BUTTON);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v)
                    {
                        if (curDialog != null)
                            curDialog.dismiss();
                    }
                });
                // A new dialog replaces curDialog without closing the one it held before.
                curDialog = new BaseDialog(context);
                curDialog.setView(v, 0, 0, 0, 0);
                curDialog.setTitle(title);
                curDialog.setTitleTextSize(BaseDialog.TEXTSIZE_TITLE);
                curDialog.setCanceledOnTouchOutside(true);
                
                final BaseGridView gv = (BaseGridView) v.findViewById(R.id.dialog_check_gv);
                gv.setItemList(mObjList);
                gv.setChoiceMode(false);
                
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                ViewGroup.LayoutParams dialogParams = gv.getLayoutParams();
                // Example: on a 1080x1920 display the grid gets 1040 x 1280 pixels. The product
                // heightPixels * 2 is divided in int arithmetic. The params object is edited
                // before show(), so the first layout uses it.
                dialogParams.width = dm.widthPixels - 40;
                dialogParams.height = dm.heightPixels * 2 / 3;
                
                gv.setOnItemCheckListener(new BaseGridView.OnItemCheckListener() {
                    
                    @Override
                    public void onCheck(ItemInfo item, int position, boolean checked, int checkedCount)
                    {
                        if (item != null)
                        {
                            if (objInfo != null)
                            {
                                // The picked item's component becomes the new target whatever the
                                // object type.
                                objInfo.mComponentName = item.getComponentName();
                                
                                // Shortcuts also store a launcher intent URI: ACTION_MAIN,
                                // category LAUNCHER, and flags for a new task that resets if
                                // needed.
                                if (objType != null && objType.equals(OBJECT_TYPE_SHORTCUT))
                                {
                                    Intent mIntent = new Intent(Intent.ACTION_MAIN);
                                    mIntent.setComponent(objInfo.mComponentName);
                                    mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    objInfo.mShortcutUrl = mIntent.toURI();
                                }
                            }
                            
                            // newAction=true skips the custom image stored for objInfo, so the
                            // preview shows the new target's own icon. oringal=false still lets
                            // getBitmap try the full-resolution icon.
                            boolean onAction = true;
                            boolean oringal = false;
                            Bitmap image = getBitmap(item.getResolveInfo(), -1, -1, onAction, oringal);
                            setAppIcon(image);
                            setCustomName(item.mLabel);
                        }
                        
                        // Dismiss runs even when item is null, so any check closes the grid.
                        curDialog.dismiss();
                    }
                });
                
                // Frees the grid's memory on every close: after a pick, on cancel, or on a touch
                // outside.
                curDialog.setOnDismissListener(new OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        gv.recycleMemory();
                    }
                });
                
                curDialog.show();
                // Set only once the grid dialog is shown.
                this.changeType = OPTION_TYPE_CHANGEACTION;
            }
        }
    }
    
    /**
     * Picks an image from external storage. Its result comes back with request code 8001.
     */
    private void chooseImage()
    {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        SESceneManager.getInstance().startActivityForResult(intent, REQUESTCODE_APPOPTION_GETIMAGE);
    }
    
    private static final String IMAGE_UNSPECIFIED = "image/*";
    
    /**
     * Asks the picker for a square 256x256 crop saved as PNG to the temp file. return-data=false
     * asks for the file, not a bitmap in the result.
     */
    private void chooseImageAndCrop()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        // createImageTmpFile clears any earlier image at that path first.
        intent.putExtra("output", Uri.fromFile(new File(createImageTmpFile())));
        intent.putExtra("outputFormat", "PNG");
        intent.putExtra("return-data", false);
        SESceneManager.getInstance().startActivityForResult(intent, REQUESTCODE_APPOPTION_GETIMAGE2);
    }
    
    /**
     * Closes any secondary dialog still open before the theme icon pool takes its place in
     * curDialog.
     */
    private void chooseImageFromThemeIconPool()
    {
        if (curDialog != null)
        {
            curDialog.dismiss();
            curDialog = null;
        }
        
        curDialog = new SingleSelectDialog(context, this, null);
        curDialog.show();
    }
    
    /**
     * Restores the app's own icon by finding the launcher activity whose package and class equal
     * objInfo.mComponentName. If none matches, the icon stays as it is.
     */
    private void recoveryIcon(ObjectInfo objInfo)
    {
        if (objInfo != null)
        {
            ComponentName cpn = objInfo.mComponentName;
            
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            
            // Lists every activity that takes MAIN with category LAUNCHER; the loop then finds the
            // one equal to objInfo.mComponentName.
            List<ResolveInfo> appsRsl = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);
            
            for (ResolveInfo resolveInfo : appsRsl)
            {
                ComponentName name = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                if (cpn.equals(name))
                {
                    ItemInfo mItemInfo = new ItemInfo(context, resolveInfo,name);
                    
                    // oringal=true skips the custom stored image and goes straight to the
                    // full-resolution icon, falling back to PackageManager's icon and then the
                    // default.
                    Bitmap image = getBitmap(mItemInfo.getResolveInfo(), -1, -1, false, true);
                    setAppIcon(image);
                    break;
                }
            }
        }
    }
    
    /**
     * Always returns the same fixed path. The parent directory is created when missing, and the
     * old file is deleted and recreated empty.
     */
    public String createImageTmpFile()
    {
        File d = new File(SEHomeUtils.TMPDATA_PATH);
        if (!d.exists())
            d.mkdirs();
        String path = SEHomeUtils.TMPDATA_PATH + "/tmp_icon.png";
        File f = new File(path);
        if (f.exists())
            f.delete();
        try
        {
            f.createNewFile();
        }
        catch (IOException e)
        {
            // A failure to create the file is only printed. The path is returned anyway.
            e.printStackTrace();
        }
        return path;
    }
    
    /**
     * Returns null if there is no info or PackageManager, if the owning app's resources can't be
     * found, or if the activity has icon resource 0.
     */
    private Drawable getFullResIcon(ResolveInfo info, PackageManager packageManager)
    {
        Drawable drawable = null;
        if (info != null)
        {
            if (packageManager != null)
            {
                Resources resources = null;
                try
                {
                    resources = packageManager.getResourcesForApplication(info.activityInfo.applicationInfo);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
                if (resources != null)
                {
                    int iconId = info.activityInfo.getIconResource();
                    if (iconId != 0)
                    {
                        drawable = getFullResIcon(resources, iconId);
                    }
                }
            }
        }
        return drawable;
    }
    
    private Drawable getFullResIcon(Resources resources, int iconId)
    {
        Drawable d;
        try
        {
            Method method = SEHomeUtils.getMethod(Resources.class, "getDrawableForDensity", new Class[] {
                    int.class, int.class });
            method.setAccessible(true);
            // Loads the icon at DisplayMetrics.DENSITY_HIGH through reflection, so a missing
            // method only yields null. Any failure returns null, and getBitmap then falls back to
            // other sources.
            d = (Drawable) method.invoke(resources, iconId, DisplayMetrics.DENSITY_HIGH);
        }
        catch (Exception e)
        {
            // Exceptions are logged under the tag "ItemInfo" rather than TAG.
            HLog.d("ItemInfo", "error : " + e.getMessage());
            d = null;
        }
        return d;
    }
    
    /**
     * Always renders into a fresh 128x128 ARGB_8888 bitmap, whatever w and h are; a null
     * resolveInfo returns null. The order is the stored custom image (skipped when oringal or
     * newAction is true), then the full-resolution icon, then PackageManager's icon, then the
     * bundled default.
     */
    private Bitmap getBitmap(ResolveInfo resolveInfo, int w, int h, boolean newAction, boolean oringal)
    {
        Bitmap res = null;
        if (resolveInfo == null)
            return null;
        res = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(res);
        Resources resources = getContext().getResources();
        Drawable icon = null;
        // With oringal set, newAction is ignored and the stored custom image is never tried.
        if (oringal)
        {
            icon = getFullResIcon(resolveInfo, getContext().getPackageManager());
        }
        else
        {
            if (objInfo != null && !newAction)
            {
                icon = objInfo.getCustomImageFromDB();
            }
            if (icon == null)
                icon = getFullResIcon(resolveInfo, getContext().getPackageManager());
        }
        // The steps below still run after the branches above, so a missing icon always falls back
        // to PackageManager's icon and then the bundled default.
        if (icon == null)
            icon = resolveInfo.loadIcon(getContext().getPackageManager());
        if (icon == null)
            icon = resources.getDrawable(R.drawable.ic_launcher_application);
        
        // The drawable's original bounds are saved and restored after drawing, so drawing at
        // 128x128 leaves them as they were for other users of the same drawable.
        Rect oldBounds = icon.copyBounds();
        icon.setBounds(0, 0, 128, 128);
        icon.draw(canvas);
        icon.setBounds(oldBounds);
        return res;
    }
    
    /**
     * Positions 0, 1 and 2 start the icon, label and action flows. Other positions do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        switch (position)
        {
            case OPTION_INDEX_SETICON:
                startAppIconAlterDialog(context);
                break;
            case OPTION_INDEX_SETLABEL:
                setLabelInputMode(true);
                break;
            case OPTION_INDEX_SETACTION:
                startAppActionAlterDialog(context);
                break;
        }
    }
    
    /**
     * Runs however the dialog closes. Only the confirm button sets confirm, so a cancel or a touch
     * outside ends in the else branch.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (this.confirm)
        {
            if (this.mDialogFinished != null)
                this.mDialogFinished.onFinish(objInfo, this.changeType);
        }
        else
        {
            HLog.i(TAG, "========================> objInfo null");
            // After a cancel objInfo is null, and later setAppIcon or setCustomName calls skip
            // storing into it.
            objInfo = null;
        }
        // The dialog ran on a thread of its own (AppObject, DockBox), which ends with it.
        Looper.myLooper().quitSafely();
    }
    
    /**
     * confirm is set before dismiss() because dismiss triggers onDismiss, which reads it. The
     * listener is told first.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.appoption_btn_cancel:
                this.confirm = false;
                if (this.mButtomButtonClicked != null)
                    this.mButtomButtonClicked.onClick(DialogInterface.BUTTON_NEGATIVE);
                dismiss();
                break;
            case R.id.appoption_btn_confirm:
                this.confirm = true;
                if (this.mButtomButtonClicked != null)
                    this.mButtomButtonClicked.onClick(DialogInterface.BUTTON_POSITIVE);
                dismiss();
                break;
        }
    }
    
    /**
     * Rows for the main option list. getCount, getItem and getView are overridden, so the -1
     * resource given to the super constructor is never used for inflation.
     */
    private class OptionAdapter extends ArrayAdapter<String>
    {
        
        private static final String TAG = "GridAdapter";
        
        private LayoutInflater inflater = null;
        private Context context = null;
        private List<String> items = null;
        
        public OptionAdapter(Context context, List<String> items)
        {
            super(context, -1);
            this.context = context;
            this.items = items;
            if (context != null)
                inflater = LayoutInflater.from(context);
        };
        
        @Override
        public int getCount()
        {
            // Returns 0 for a null or empty list, so the list shows no rows.
            return items != null && items.size() > 0 ? items.size() : 0;
        }
        
        @Override
        public String getItem(int position)
        {
            // Guards only the null and empty cases. Any other position is passed straight to
            // List.get.
            return items != null && items.size() > 0 ? items.get(position) : null;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder vh = null;
            // A new row is inflated and styled only when there is no view to recycle. A recycled
            // view keeps the holder from its tag and gets only new text.
            if (convertView == null)
            {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.optionlist_item, null);
                loadItemLayout(position, vh, convertView);
                convertView.setTag(vh);
            }
            else
            {
                vh = (ViewHolder) convertView.getTag();
            }
            
            if (vh != null)
            {
                String currentItemInfo = getItem(position);
                loadDataOnItem(currentItemInfo, vh, position);
            }
            return convertView;
        }
        
        private void loadItemLayout(int position, ViewHolder vh, View convertView)
        {
            if (vh != null && convertView != null)
            {
                vh.itemContent = (TextView) convertView.findViewById(R.id.optionlist_item_content);
                // The background is picked by position at inflation time. The three positions
                // share one selector, and other positions get none.
                switch (position)
                {
                    case OPTION_INDEX_SETICON:
                        vh.itemContent.setBackgroundResource(R.drawable.general_button_light_selector);
                        break;
                    case OPTION_INDEX_SETLABEL:
                        vh.itemContent.setBackgroundResource(R.drawable.general_button_light_selector);
                        break;
                    case OPTION_INDEX_SETACTION:
                        vh.itemContent.setBackgroundResource(R.drawable.general_button_light_selector);
                        break;
                }
            }
        }
        
        private void loadDataOnItem(String item, ViewHolder vh, int position)
        {
            // Null or empty strings leave the row's text as it was.
            if (item != null)
            {
                if (!item.equals(""))
                {
                    vh.itemContent.setText("" + item);
                    vh.itemContent.setTextSize(BaseDialog.TEXTSIZE_ITEM);
                    vh.itemContent.setTextColor(Color.WHITE);
                }
            }
        }
        
        class ViewHolder
        {
            TextView itemContent;
            TextView iconV;
        }
    }
    
    /**
     * Built with the no-argument constructor as a field initializer, so it posts to the Looper of
     * the thread that constructs the dialog. That is the thread whose Looper onDismiss quits.
     */
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MESSAGE_NOTIFY_REFRESH_ICON:
                    // The icon is refreshed only while objInfo still holds a bitmap. After a
                    // cancel has cleared objInfo, nothing changes.
                    if (icon != null)
                    {
                        if (objInfo != null && objInfo.mShortcutIcon != null)
                            icon.setImageDrawable(new BitmapDrawable(objInfo.mShortcutIcon));
                    }
                    break;
                case MESSAGE_NOTIFY_REFRESH_LABEL:
                    if (objInfo != null)
                    {
                        // A null mCustomLabel shows as the text "null". The inline editor is
                        // closed so the new label is visible.
                        label.setText("" + objInfo.mCustomLabel);
                        setLabelInputMode(false);
                    }
                    break;
            }
        };
    };
}
