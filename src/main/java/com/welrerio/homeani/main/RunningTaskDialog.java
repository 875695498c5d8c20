/*
 * Shows a dialog with a grid of either recent tasks or running processes, chosen by the type given
 * to the constructor. onCreate binds the views, sizes the grid from the screen metrics, then calls
 * refresh. refresh reloads processList through ApplicationUtils and either creates the adapter or
 * updates the existing one. The clear button and item clicks both act on the shared processList
 * field, then refresh or update the grid.
 */
package com.welrerio.homeani.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.homeani.BaseDialog;
import com.welrerio.homeani.R;

import java.util.ArrayList;

public class RunningTaskDialog extends BaseDialog{
	
	public static final int TYPE_RECENT_TASK = 0;
	public static final int TYPE_RUNNING_APP = 1;
	
	/**
	 * Chooses which list is loaded and what the clear button and item clicks do; any value other
	 * than TYPE_RECENT_TASK is handled as running apps.
	 */
	private int mType = TYPE_RECENT_TASK;
	
	private GridView grid_view;
	private TextView btn_clear;
	private TextView dialog_title;
	private LinearLayout dialog_layout;
	GridViewAdapter adapter = null;
	ArrayList<ProcessInfo> processList ;
	
	public RunningTaskDialog(Context context,int type) {
		super(context);
		mType = type;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.running_process);
        
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
    
        dialog_layout = (LinearLayout)findViewById(R.id.dialog_layout);
    	grid_view = (GridView)findViewById(R.id.grid_view);
    	btn_clear = (TextView)findViewById(R.id.btn_clear);
    	dialog_title = (TextView)findViewById(R.id.dialog_title);
    	
    	btn_clear.setTextSize(17);
    	btn_clear.setTextColor(Color.WHITE);
    	if(mType == TYPE_RECENT_TASK){
    		dialog_title.setText(R.string.bottommenu_drawer_history);
    	}else{
    		dialog_title.setText(R.string.bottommenu_drawer_run);
    	}
    	
    	setTitleTextSize(20);
    	
    	ViewGroup.LayoutParams viewParams = grid_view.getLayoutParams();
    	// On a 1080x1920 screen the grid becomes 1040 wide and 1920*2/3-160 = 1120 high, using
    	// integer division.
    	viewParams.width = dm.widthPixels - 40;
    	viewParams.height = dm.heightPixels*2/3 - 160;
    	
    	// Must run after grid_view is looked up, because refresh sets the adapter on it.
    	refresh();
    	
    	btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recent mode marks every listed entry as ignored, while the other mode kills
				// every listed process; both then reload.
				if(mType == TYPE_RECENT_TASK){
					ApplicationUtils.addIgnoreInfoList(processList);
				}else{
					ApplicationUtils.killAllProcess(getContext(),processList);
				}
				refresh();
			}
		});
    }
	
	private void refresh(){
		// The old list is emptied before the field is pointed at the newly loaded list.
		if(processList != null){
			processList.clear();
		}
		
		if(mType == TYPE_RECENT_TASK){
			processList = ApplicationUtils.getRecentTasks(getContext());
		}else{
			processList = ApplicationUtils.getProcessInfos(getContext());
		}
		
		// The adapter and item listener are built only on the first call; later calls hand the new
		// list to the existing adapter.
		if(adapter == null){
			adapter = new GridViewAdapter(getContext(),processList);
			grid_view.setAdapter(adapter);
			grid_view.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Reads the field at click time, so position indexes whichever list refresh
					// loaded last.
					ProcessInfo p = processList.get(position);
					
					if(mType == TYPE_RECENT_TASK){
						// A recent task without a base intent is ignored and the dialog stays
						// open.
						if(p.baseIntent != null){
							getContext().startActivity(p.baseIntent);
							dismiss();
						}
					}else{
						ApplicationUtils.killProcess(getContext(),p);
						// Removes the killed entry locally instead of reloading the whole list.
						processList.remove(position);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}else{
			adapter.notifyDataSetChanged(processList);
		}
	}
	
}
