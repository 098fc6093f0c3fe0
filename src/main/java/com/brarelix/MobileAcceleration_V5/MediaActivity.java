/*
 * Shows media files (pictures for type 0, the helper's other "aud" list otherwise), grouped by
 * directory, on two pages of a ScrollLayout: page 0 holds entries in the shown set and page 1 the
 * hidden set. MediaHelper is the data source; the activity registers mHandler with it, copies
 * getPicList or getAudList into mList, and both DirAdapter instances draw that same list filtered
 * by getSubList with their own show flag. Selections live on each MeDetail.Selected and are
 * counted in mSelectedItems. The hide/show and delete buttons pass the current page to transFiles
 * or deleteFiles, then post REFRESH_MEDIA_LIST so refreshView re-reads the lists and tab counts.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelix.MobileAcceleration_V5.model.MediaHelper;
import com.brarelix.MobileAcceleration_V5.model.MediaHelper.DirDetail;
import com.brarelix.MobileAcceleration_V5.model.MediaHelper.MeDetail;
import com.brarelix.MobileAcceleration_V5.widget.ScrollLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MediaActivity extends Activity implements OnClickListener, ScrollLayout.ScrollLayoutChange {
	
	/**
	 * Intent extra key read in onCreate with getIntExtra and a default of 0; 0 selects pictures,
	 * any other value selects the helper's aud list.
	 */
	public final static String TYPE_SHOW="media type";
	
	private ProgressBar pb_move;
	/**
	 * Message codes handled by mHandler: three post a toast after an action, one re-reads the
	 * lists, and two relabel the action buttons for the show page or the hidden page.
	 */
	private static final int SHOW_DELETE_MSG=110102;
	private static final int SHOW_SHOW_MSG=110103;
	private static final int SHOW_HIDE_MSG=110104;
	private static final int REFRESH_MEDIA_LIST=10102;
	private static final int REFRESH_SHOW_BTN=110105;
	private static final int REFRESH_HIDE_BTN=110106;
	private Dialog pbdialog;

	private RelativeLayout rl_move_view;
	private View move_view;
	
	private ExpandableListView mListViewShow;
	private ExpandableListView mListViewHide;
	private DirAdapter mShowAdapter;
	private DirAdapter mHideAdapter;
 	/**
 	 * Number of MeDetail entries with Selected set, kept in step by each click listener in
 	 * DirAdapter; it is reset to 0 after hide/show, after delete and on every page change, and
 	 * appears in the button labels and the delete dialog.
 	 */
 	private int mSelectedItems = 0;
	/**
	 * 0 for pictures, any other value for the aud list; it picks icons, MIME types, titles, toasts
	 * and analytics events throughout.
	 */
	private int mMediaType = 0;
	protected Button media_show_btn;
	private Button media_delete;
	private Button media_hide;
	protected Button media_hide_btn;

	private MediaHelper mHelper;
	
	/**
	 * Directory list shared by both adapters; refreshView replaces the reference, and each adapter
	 * only shows directories whose sub-list for its flag is non-empty.
	 */
	private List<DirDetail> mList;

	private int mBlue;
	private Resources mRs;
	private int mGray;
	protected ScrollLayout scrolllayout;

	private int screenWidth;

	/**
	 * Left edge of the tab the blue indicator currently sits under, used as the starting x of the
	 * next slide animation in onViewChange.
	 */
	int startX;
	int endX;
	
	/**
	 * Expandable adapter whose groups are the directories with at least one entry in the sub-list
	 * chosen by mShowView (true on the show page, false on the hidden page) and whose children are
	 * those entries. Empty directories are skipped, so a group position counts only non-empty
	 * directories; each view method repeats the same mapping loop.
	 */
	private class DirAdapter extends BaseExpandableListAdapter{
		
		boolean mShowView=true;
			
		public DirAdapter(boolean show){
			mShowView=show;
		}
		
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

			// Maps the group position to a directory by skipping empty ones. Example: sub-list
			// sizes A=0, B=3, C=2 and groupPosition 1: A is skipped, B gives groupIdx 0 and bumps
			// it to 1, so C is chosen. The initial mList.get(groupPosition) stays only if the loop
			// finds no match.
			DirDetail dir = mList.get(groupPosition);
			int groupIdx = 0;
			for (int i = 0; i < mList.size(); ++i) {
				if (mList.get(i).getSubList(mShowView).size() <= 0)
					continue;
				if (groupIdx == groupPosition) {
					dir = mList.get(i);
					break;
				}
				++groupIdx;
			}
			final List<MeDetail> files = dir.getSubList(mShowView);
			final MeDetail file = files.get(childPosition);

        	final Holder views;
        	// Recycled rows carry their Holder as the tag, so findViewById runs only once per
        	// inflated row.
        	if (convertView != null){
        		views = (Holder) convertView.getTag();
        	}
        	else{
        		convertView = getLayoutInflater().inflate(R.layout.secret_media_item, null);
        		views = new Holder();
        		views.Cover = (ImageView) convertView.findViewById(R.id.item_media_cover);
        		views.Name = (TextView) convertView.findViewById(R.id.item_m_name);
        		views.Date = (TextView) convertView.findViewById(R.id.item_m_date);
        		views.Size = (TextView) convertView.findViewById(R.id.item_m_size);
        		views.Select = (CheckBox) convertView.findViewById(R.id.item_m_select);
        		views.Main=convertView.findViewById(R.id.item_media_open);

        		views.Top = convertView.findViewById(R.id.item_m_all);
        		views.All = (CheckBox) convertView.findViewById(R.id.item_m_all_select);
        		convertView.setTag(views);
        	}
        	
        	// The first child of each group also shows a select-all header whose check image is
        	// selected only when every entry in the group is selected.
        	if(childPosition == 0){
        		views.Top.setVisibility(View.VISIBLE);
        		boolean all = true;
            	for(MeDetail m : files){
            		if(!m.Selected){
            			all = false;
            		}
            	}
            	if(all){
            		views.All.setButtonDrawable(getResources().getDrawable(R.drawable.check_selected));
            	}
            	else{
            		views.All.setButtonDrawable(getResources().getDrawable(R.drawable.check_no_select));
            	}
            	// Toggles the whole group: if all are selected each is cleared, otherwise only the
            	// unselected ones are set. The counter moves by one per changed entry, e.g. 3
            	// files with 1 selected gives two flips and mSelectedItems grows by 2.
            	views.All.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						boolean all = true;
		            	for(MeDetail m : files){
		            		if(!m.Selected){
		            			all = false;
		            		}
		            	}
		            	for(MeDetail m : files){
		            		if(m.Selected == all){
		            			if(all){
		            				mSelectedItems--;
		            				m.Selected = false;
		            			}
		            			else{
			            			mSelectedItems++;
		            				m.Selected = true;
		            			}
		            		}
		            	}
		            	// The show page relabels the second button as hide and the hidden page as
		            	// show; both labels carry the new count.
		            	if(mShowView){
		            		mHandler.sendEmptyMessage(REFRESH_SHOW_BTN);
		            	}
		            	else{
		            		mHandler.sendEmptyMessage(REFRESH_HIDE_BTN);
		            		
		            	}
		            	// Redraws the list so the checkbox images match the changed flags.
		            	notifyDataSetChanged();
					}
				});
        	}
        	else{
        		views.Top.setVisibility(View.GONE);
        	}

    		// A recycled row may still hold another file's cover, so the image and background are
    		// reset to the type's default icon before the helper is asked for this file's cover.
    		if (mMediaType == 0){
    			views.Cover.setImageBitmap(null);
    			views.Cover.setBackgroundResource(R.drawable.media_pic_icon);
    		}
    		else{
    			views.Cover.setImageResource(R.drawable.icon_media_play);
    			views.Cover.setBackgroundResource(R.drawable.media_aud_icon);
    		}
    		
    		// A non-null cover from the helper replaces the default background; with null the
    		// default icon stays.
    		Bitmap cover = mHelper.getCover(file, mMediaType);
    		if(cover != null)
    		{
    			views.Cover.setBackgroundDrawable(new BitmapDrawable(cover));
    		}
    		
    		views.Cover.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
	        		// For hidden entries a "." is prepended to the stored path, and the viewer is
	        		// launched only when the resulting path is an existing regular file; otherwise
	        		// the tap does nothing.
	        		String path = file.Path;
	        		if(file.Hide){
	        			path = "." + path;
	        		}
	        		File media = new File(path);
	        		if(file != null && media.isFile()){
	        			Intent intent=new Intent(); 
	        			intent.setAction(Intent.ACTION_VIEW); 
	        			if (mMediaType  == 0){
								intent.setDataAndType(Uri.fromFile(media),"image/*");   	
	        			}
	        			else{
							intent.setDataAndType(Uri.fromFile(media),"video/*");
	        			}
						startActivity(intent);
	        		}
				}
			});
    		
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");  
    		// file.Date is treated as seconds and scaled to milliseconds; the 1000L literal forces
    		// long arithmetic for the product.
    		Date d = new Date(file.Date * 1000L);  
    		views.Date.setText(dateFormat.format(d));  
    		
    		// Bytes are shown raw up to 1024, then as KB, then as MB past 1048576, with two
    		// decimals. Example: 1536 gives 1.50KB, 3145728 gives 3.00MB, and exactly 1024 stays
    		// "1024" with no unit.
    		String sSize = "" + file.Size;
    		DecimalFormat fnum  = new DecimalFormat("##0.00");
    		if(file.Size > (1024 * 1024)){
    			float size = file.Size / (1024 * 1024f);
    			sSize = fnum.format(size) + "MB";
    		}
    		else if(file.Size > (1024)){
    			float size = file.Size / 1024f;
    			sSize = fnum.format(size) + "KB";
    		}
    		views.Size.setText(sSize);

    		views.Name.setText(file.Display);
       	

        	if(file.Selected){
        		views.Select.setButtonDrawable(getResources().getDrawable(R.drawable.check_selected));
        	}
        	else{
        		views.Select.setButtonDrawable(getResources().getDrawable(R.drawable.check_no_select));
        	}

        	// The checkbox and the row body toggle the same entry the same way, so a tap on either
        	// keeps the flag and the counter in step.
        	views.Select.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
		        	if(file.Selected){
		        		file.Selected = false;
		        		mSelectedItems--;
		        	}
		        	else{
		        		file.Selected = true;
		        		mSelectedItems++;
		        	}
		        	if(mShowView){
		            		mHandler.sendEmptyMessage(REFRESH_SHOW_BTN);
		            	}
		            	else{
		            		mHandler.sendEmptyMessage(REFRESH_HIDE_BTN);
		            		
		            	}
		        	notifyDataSetChanged();
				}
			});
        	
        	views.Main.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(file.Selected){
		        		file.Selected = false;
		        		mSelectedItems--;
		        	}
		        	else{
		        		file.Selected = true;
		        		mSelectedItems++;
		        	}
		        	if(mShowView){
		            		mHandler.sendEmptyMessage(REFRESH_SHOW_BTN);
		            	}
		            	else{
		            		mHandler.sendEmptyMessage(REFRESH_HIDE_BTN);
		            		
		            	}
		        	notifyDataSetChanged();
		        }
        	});

            return convertView;
        }
        
        private class Holder{
        	ImageView Cover;
        	TextView Name;
        	TextView Date;
        	TextView Size;
        	View Main;
        	CheckBox Select;

        	View Top;
        	CheckBox All;
        }

        /**
         * Returns 0 when the list is missing or the position is past the full list size; otherwise
         * it uses the same empty-directory skipping as getChildView.
         */
        public int getChildrenCount(int groupPosition) {
    		if(mList == null || mList.size() <= groupPosition)
    			return 0;
    		
			DirDetail dir = mList.get(groupPosition);
			int groupIdx = 0;
			for (int i = 0; i < mList.size(); ++i) {
				if (mList.get(i).getSubList(mShowView).size() <= 0)
					continue;
				if (groupIdx == groupPosition) {
					dir = mList.get(i);
					break;
				}
				++groupIdx;
			}
    		return dir.getSubList(mShowView).size();
       }

        public Object getGroup(int groupPosition) {
            return null;
        }

        /**
         * Counts only directories with a non-empty sub-list for this page, which fixes the range
         * of group positions the other methods receive.
         */
        public int getGroupCount() {
        	int count = 0;
        	if(mList != null){
        		for (DirDetail d : mList){
        			if (d.getSubList(mShowView).size() <= 0)
        				continue;
        			++count;
        		}
        	}
            return count;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
        	
			DirDetail dir = mList.get(groupPosition);
			int groupIdx = 0;
			for (int i = 0; i < mList.size(); ++i) {
				if (mList.get(i).getSubList(mShowView).size() <= 0)
					continue;
				if (groupIdx == groupPosition) {
					dir = mList.get(i);
					break;
				}
				++groupIdx;
			}
        	
            TextView v;
            if (convertView != null){
            	v = (TextView)convertView; 
            }
            else{
            	// Width MATCH_PARENT (-1) and height WRAP_CONTENT (-2) in the list's own layout
            	// params type.
            	AbsListView.LayoutParams param = new AbsListView.LayoutParams(-1, -2);
                v = new TextView(MediaActivity.this);
                v.setLayoutParams(param);
                v.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                v.setPadding(90, 20, 0, 20);
                
                v.setSingleLine(true);
                v.setEllipsize(TruncateAt.MIDDLE);
            	
            }
            // Group label is the directory name followed by the number of entries on this page,
            // e.g. "Camera (12)".
            v.setText(dir.mName + " (" + dir.getSubList(mShowView).size() + ")");
    		
            v.setTextColor(getResources().getColor(R.color.app_size_color));
            v.setTextSize(18);
            v.setVisibility(View.VISIBLE);
            return v;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Rows are not list-selectable; selection is handled by the row's own click listeners
         * instead.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

	}


	/**
	 * Receives both this activity's messages and the helper's notifications, since onCreate
	 * registers it with the helper.
	 */
	private Handler mHandler = new Handler(){

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Hidden page and show page differ only in the second button's text; with no selection
			// the plain labels come back without a count.
			case REFRESH_SHOW_BTN:
				if(mSelectedItems > 0){
					media_delete.setText(mRs.getString(R.string.media_delete_btn) + "(" + mSelectedItems + ")");
					media_hide.setText(mRs.getString(R.string.media_hide_btn) + "(" + mSelectedItems + ")");
				}
				else{
					media_delete.setText(R.string.media_delete_btn);
					media_hide.setText(R.string.media_hide_btn);
				}
				break;
			case REFRESH_HIDE_BTN:
				if(mSelectedItems > 0){
					media_delete.setText(mRs.getString(R.string.media_delete_btn) + "(" + mSelectedItems + ")");
					media_hide.setText(mRs.getString(R.string.media_show_btn) + "(" + mSelectedItems + ")");
				}
				else{
					media_delete.setText(R.string.media_delete_btn);
					media_hide.setText(R.string.media_show_btn);
				}
				
				break;
			case SHOW_DELETE_MSG:
				if(mMediaType  == 0){
					Toast.makeText(MediaActivity.this, R.string.media_pic_delete, Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(MediaActivity.this, R.string.media_video_delete, Toast.LENGTH_SHORT).show();
				}
				break;
			case SHOW_SHOW_MSG:
				if(mMediaType  == 0){
					Toast.makeText(MediaActivity.this, R.string.media_pic_showed, Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(MediaActivity.this, R.string.media_video_showed, Toast.LENGTH_SHORT).show();
				}
				break;
			case SHOW_HIDE_MSG:
				if(mMediaType  == 0){
					Toast.makeText(MediaActivity.this, R.string.media_pic_hided, Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(MediaActivity.this, R.string.media_video_hided, Toast.LENGTH_SHORT).show();
				}
				break;
			case REFRESH_MEDIA_LIST:
				refreshView();
				break;
			// Handled the same as REFRESH_MEDIA_LIST.
			case MediaHelper.MSG_REFRESHED:
				refreshView();
				break;
			default:
				// Reached by the what=0 message posted 500 ms after onCreate; it asks the helper
				// to load data only if the list is still missing or empty.
				if(mList == null || mList.size() == 0)
					mHelper.refreshData(mMediaType);
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, and the custom title feature is requested before
		// setContentView, as the framework requires that order.
		setTheme(R.style.title_bar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.media_manager);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
        
    	MobclickAgent.onEvent(getApplicationContext(),"secretmediaopen");
    	// Type comes from the launching intent; with no extra it falls back to pictures.
    	mMediaType = getIntent().getIntExtra(TYPE_SHOW  , 0);
    	mHelper = MediaHelper.getInstance(this);
    	mHelper.registOb(mHandler);
    	
    	mRs = getResources();
    	mBlue = mRs.getColor(R.color.color_result_blue);
    	mGray = mRs.getColor(R.color.color_gray_label);

    	View btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		if(mMediaType == 0){
			tv_title.setText(getString(R.string.media_pic_title));
		}
		else{
			tv_title.setText(getString(R.string.media_aud_title));
		}
		
		// Untitled progress dialog with a transparent decor background; its cancel button closes
		// it.
		pbdialog = new Dialog(this);
		pbdialog.setOnDismissListener(new OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
			}
		});
        pbdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pbdialog.getWindow().getDecorView().setBackgroundDrawable(null);
        pbdialog.setContentView(R.layout.progressdialog);
        pb_move = (ProgressBar)pbdialog.findViewById(R.id.pb_move);
        View btn_dialog_cancel=pbdialog.findViewById(R.id.btn_dialog_cancel);
        btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pbdialog!=null)
					pbdialog.cancel();
			}
		});
        // init builds the two pages and their adapters before mList is filled; the adapters treat
        // a null list as having no groups.
        init();

		if(mMediaType  == 0){
			mList = mHelper.getPicList();
			MobclickAgent.onEvent(getApplicationContext(),"secret_picture_in");
		}
		else{
			mList = mHelper.getAudList();
			MobclickAgent.onEvent(getApplicationContext(),"secret_vedio_in");
		}
		// The what=0 message falls into the handler's default branch, which triggers a load if the
		// list is still empty.
		mHandler.sendEmptyMessageDelayed(0, 500);
	}

	//初始化
	private void init(){
		// The indicator is half the screen wide and 10 px tall, pinned to the bottom of its
		// container; -1 is RelativeLayout.TRUE for the rule.
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		float density = getResources().getDisplayMetrics().density;
		
		rl_move_view = (RelativeLayout) findViewById(R.id.media_remove_view);
    	
    	move_view = new View(this);
    	move_view.setBackgroundColor(mBlue);
    	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(screenWidth / 2, 10);
    	param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
    	rl_move_view.addView(move_view, param);

    	media_delete = (Button)findViewById(R.id.delete_btn);
    	media_hide = (Button)findViewById(R.id.hide_btn);
    	
		media_delete.setText(R.string.media_delete_btn);
		media_hide.setText(R.string.media_hide_btn);

	    media_delete.setOnClickListener(this);
	    media_hide.setOnClickListener(this);
	    
		View view = findViewById(R.id.media_show_btn);
		if (view != null && view instanceof Button) {
			media_show_btn = (Button) view;
			media_show_btn.setOnClickListener(this);
		}
		view = findViewById(R.id.media_hide_btn);
		if (view != null && view instanceof Button) {
			media_hide_btn = (Button) view;
			media_hide_btn.setOnClickListener(this);
		}
		
		view = findViewById(R.id.media_scrolllayout);
		if (view != null && view instanceof ScrollLayout) {
			scrolllayout = (ScrollLayout) view;
			scrolllayout.setOnViewChangeListener(this);
		}

		// Both pages are inflated from the same layout; the order of addView makes the show list
		// page 0 and the hidden list page 1, which every getCurScreen check depends on.
		view = getLayoutInflater().inflate(R.layout.media_list, null);
		if(view != null && scrolllayout != null){
			mShowAdapter = new DirAdapter(true);;
			this.mListViewShow = (ExpandableListView) view.findViewById(R.id.media_exp_list);
			mListViewShow.setAdapter(mShowAdapter);
			mListViewShow.setGroupIndicator(getResources().getDrawable(R.drawable.indicator_pic));
			scrolllayout.addView(view);
		}
		
		view = getLayoutInflater().inflate(R.layout.media_list, null);
		if(view != null && scrolllayout != null){
			mHideAdapter = new DirAdapter(false);
			this.mListViewHide = (ExpandableListView) view.findViewById(R.id.media_exp_list);
			mListViewHide.setAdapter(mHideAdapter);
			mListViewHide.setGroupIndicator(getResources().getDrawable(R.drawable.indicator_pic));
			scrolllayout.addView(view);
		}
		
		// Snapping to page 1 and then page 0 leaves the show page current.
		if(scrolllayout != null){
			scrolllayout.snapToScreen(1);
			scrolllayout.snapToScreen(0);
		}
	} 
	
	/**
	 * Re-reads the list for the current type, writes the shown and hidden totals into the two tab
	 * labels, and redraws both adapters. It assumes init found both tab buttons and the
	 * ScrollLayout, since the buttons and adapters are used without null checks.
	 */
	private void refreshView(){

		if(mHelper != null){
			if(mMediaType == 0){
				mList = mHelper.getPicList();
		    	media_show_btn.setText(mRs.getString(R.string.media_pic_show) + "("+mHelper.getSubList(mMediaType, true).size() + ")");  
		    	media_hide_btn.setText(mRs.getString(R.string.media_pic_hide) + "("+mHelper.getSubList(mMediaType, false).size() + ")");
			}
			else{
				mList = mHelper.getAudList();
		    	media_show_btn.setText(mRs.getString(R.string.media_aud_show) + "("+mHelper.getSubList(mMediaType, true).size() + ")");  
		    	media_hide_btn.setText(mRs.getString(R.string.media_aud_hide) + " ("+mHelper.getSubList(mMediaType, false).size() + ")");
			}
		}
    	mShowAdapter.notifyDataSetChanged();
		mHideAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		if ( v != null){
			switch (v.getId()) {
			case R.id.delete_btn:
				// With nothing selected a guide toast is shown instead of the confirmation; the
				// analytics event is sent either way.
				if(mSelectedItems > 0 ){
					showDialog();
				}
				else{
					Toast.makeText(MediaActivity.this, R.string.media_btn_guide, Toast.LENGTH_SHORT).show();
				}
				if(mMediaType == 0){
					MobclickAgent.onEvent(getApplicationContext(), "secret_picture_delete");
		    	}
		    	else{
		    		MobclickAgent.onEvent(getApplicationContext(), "secret_vedio_delete");
		    	}
				break;
			case R.id.hide_btn:
				if(mSelectedItems > 0){
					// On the show page transFiles gets false and the hide toast follows after 1.5
					// s; on the hidden page it gets true and the show toast follows.
					if(scrolllayout.getCurScreen() == 0){
						mHelper.transFiles(mMediaType, false);
						mHandler.sendEmptyMessageDelayed(SHOW_HIDE_MSG, 1500);
						media_hide.setText(R.string.media_hide_btn);
						if(mMediaType == 0){
							MobclickAgent.onEvent(getApplicationContext(), "secret_picture_hide");
					    	}
					    	else{
					    		MobclickAgent.onEvent(getApplicationContext(), "secret_vedio_hide");
					    	}
					}
					else{
						mHelper.transFiles(mMediaType, true);
						mHandler.sendEmptyMessageDelayed(SHOW_SHOW_MSG, 1500);
						media_hide.setText(R.string.media_show_btn);
						if(mMediaType == 0){
							MobclickAgent.onEvent(getApplicationContext(), "secret_picture_show");
					    	}
					    	else{
					    		MobclickAgent.onEvent(getApplicationContext(), "secret_vedio_show");
					    	}
					}
					media_delete.setText(R.string.media_delete_btn);
					// The count is reset here rather than recomputed, and the list refresh is
					// posted so it runs after this click returns.
					mSelectedItems = 0;
					mHandler.sendEmptyMessage(REFRESH_MEDIA_LIST);
				}
				else{
					Toast.makeText(MediaActivity.this, R.string.media_btn_guide, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.media_show_btn:
				if (scrolllayout != null) {
					scrolllayout.snapToScreen(0);
				}
				break;
			case R.id.media_hide_btn:
				if (scrolllayout != null) {
					scrolllayout.snapToScreen(1);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Slides the view horizontally with a 250 ms animation; setFillAfter keeps it at the end
	 * position instead of snapping back to where it is laid out.
	 */
	public static void moveFrontBg(View v, int startX, int toX, int startY, int toY,
			int width) {
		TranslateAnimation anim = new TranslateAnimation(startX, toX,
				startY, toY);
		anim.setDuration(250);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	/**
	 * Called on a page change: slides the indicator from the last tab's left edge to the new
	 * tab's, swaps the tab colours, relabels the second button, and then clears every selection,
	 * both the local count and the helper's flags, so nothing selected on one page carries over to
	 * the other.
	 */
	public void onViewChange(int curScreen) {
		switch (curScreen) {
		case 0:
			moveFrontBg(move_view, startX, 0, 0, 0, rl_move_view.getWidth());
			if (media_show_btn != null) {
				media_show_btn.setTextColor(mBlue);
			}
			if (media_hide_btn != null) {
				media_hide_btn.setTextColor(mGray);
			}
			// The new tab's left edge is stored after the animation starts, so the next change
			// slides from here.
			startX = media_show_btn.getLeft();
	    	media_hide.setText(R.string.media_hide_btn);
			break;
		case 1:
			moveFrontBg(move_view, startX, media_hide_btn.getLeft(), 0, 0, rl_move_view.getWidth());
			if (media_show_btn != null) {
				media_show_btn.setTextColor(mGray);
			}
			if (media_hide_btn != null) {
				media_hide_btn.setTextColor(mBlue);
			}
			startX = media_hide_btn.getLeft();
	    	media_hide.setText(R.string.media_show_btn);
			break;
			}
		media_delete.setText(R.string.media_delete_btn);
		mSelectedItems=0;
		mHelper.clearSelectedData(mMediaType);
		mHandler.sendEmptyMessage(REFRESH_MEDIA_LIST);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onResume() {
		super.onResume();
		// Each resume re-reads the lists, so changes made while the activity was away appear.
		mHandler.sendEmptyMessage(REFRESH_MEDIA_LIST);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Confirmation dialog for deleting the selected entries; the message embeds the current count
	 * through String.format.
	 */
	private void showDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 消除标题
		dialog.getWindow().getDecorView().setBackgroundDrawable(null);
		dialog.setContentView(R.layout.secret_delete_dialog);
		TextView msg=(TextView)dialog.findViewById(R.id.secret_dialog_msg);
		View btn_dialog_ok = dialog.findViewById(R.id.btn_secret_dialog_ok);
		View btn_dialog_cancel = dialog.findViewById(R.id.btn_secret_dialog_cancel);
		
		if(mMediaType == 0){
			msg.setText(String.format(mRs.getString(R.string.media_pic_delete_sure), mSelectedItems));
		}
		else{
			msg.setText(String.format(mRs.getString(R.string.media_video_delete_sure), mSelectedItems));
		}
		
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Page 0 deletes from the shown set (true) and page 1 from the hidden set (false);
				// the page is read at the moment OK is tapped.
				if(scrolllayout.getCurScreen() == 0){
					mHelper.deleteFiles(mMediaType, true);
				}
				else{
					mHelper.deleteFiles(mMediaType, false);
				}
				// Resets the count, posts a list refresh, and shows the delete toast one second
				// later; the button labels go back to plain text for the current page.
				mSelectedItems=0;
				mHandler.sendEmptyMessage(REFRESH_MEDIA_LIST);
				mHandler.sendEmptyMessageDelayed(SHOW_DELETE_MSG, 1000);
				media_delete.setText(R.string.media_delete_btn);
				if(scrolllayout.getCurScreen() == 0){
					media_hide.setText(R.string.media_hide_btn);
				}
				else{
					media_hide.setText(R.string.media_show_btn);
				}
				dialog.dismiss();
			}
		});
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
}
