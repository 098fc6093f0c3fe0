/*
 * Full-screen gallery of image URLs passed in the "urls" extra, opened at the index in the
 * "location" extra. CoverAdapter builds one page per URL and loads it with RemoteImageView. Each
 * time getView runs, it posts that page's index to mHandler 50 ms later, and the handler lights
 * the matching one of three indicator dots. Indices 3 and above leave the dots unchanged.
 */
package com.brarelix.MobileAcceleration_V5;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarelix.MobileAcceleration_V5.widget.RemoteImageView;
import com.brarelix.MobileAcceleration_V5.widget.SingleScrollGallery;

import java.util.List;

public class FullGalleryActivity extends Activity {
	
	/**
	 * Intent extra keys that callers use to pass the URL list and the starting index.
	 */
	public static String GALLERY_URL_LIST = "urls";
	public static String GALLERY_POSITION = "location";
	private ImageView[] mViewNums;
	private int screenWidth;
	private int screenHeight;
	private float density;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No title and full-screen flags are both set before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics  dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		density = dm.density;
		
		
		setContentView(R.layout.app_big_gallary);
		
		SingleScrollGallery imggallery = (SingleScrollGallery) findViewById(R.id.app_big_gallery);
		
		// Exactly three indicator dots, so only page indices 0 to 2 can be shown on them.
		mViewNums = new ImageView[3];
		mViewNums[0] = (ImageView) findViewById(R.id.full_view_0);
		mViewNums[1] = (ImageView) findViewById(R.id.full_view_1);
		mViewNums[2] = (ImageView) findViewById(R.id.full_view_2);
		
		List<String> tumbUrls = this.getIntent().getStringArrayListExtra(GALLERY_URL_LIST);
		int position = this.getIntent().getIntExtra(GALLERY_POSITION, 0);
		
		// With a null or empty list no adapter is set, so the gallery stays empty.
		if(tumbUrls != null && !tumbUrls.isEmpty()){
			
			CoverAdapter coverAdapter = new CoverAdapter(getApplicationContext());
			coverAdapter.setData(tumbUrls);
			imggallery.setAdapter(coverAdapter);
			imggallery.setSelection(position);
			// Starting at index 5 selects the sixth image, but the guard leaves every dot unlit.
			if(position < 3)  mViewNums[position].setImageResource(R.drawable.ic_gallery_show);
		}
	}

	/**
	 * msg.what carries a page index. For 1, dot 1 gets ic_gallery_show and dots 0 and 2 get
	 * ic_gallery_show_n; for 3 or more, nothing is redrawn.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what<3){
				for(int i =0;i<3;i++){
					if(i==msg.what){
						mViewNums[i].setImageResource(R.drawable.ic_gallery_show);
					}else {
						mViewNums[i].setImageResource(R.drawable.ic_gallery_show_n);
					}
				}
			}
		};
	};
	
	public class CoverAdapter extends BaseAdapter {
		private Context mContext;
		private List<String> coverUrls;
		public CoverAdapter(Context context) {
			mContext = context;
		}
		
		public void setData(List<String> urls){
			this.coverUrls = urls;
		}

		public int getCount() {
			// An empty list yields a count of 0, so no pages are built.
			return !coverUrls.isEmpty() ? coverUrls.size() : 0;
		}

		public String getItem(int position) {
			return !coverUrls.isEmpty() ? coverUrls.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Every built page posts its index, and each message redraws all three dots, so the
			// dot follows whichever page was built last.
			mHandler.sendEmptyMessageDelayed(position, 50);
			// A recycled page is reused as it is; a new one is inflated from coveritem.
			View view = convertView == null ? getLayoutInflater().inflate(R.layout.coveritem, null) : convertView;

			String coverUrl = getItem(position);
			if (coverUrl != null) {
				// Each page fills the whole gallery cell, and the image inside it is stretched
				// with FIT_XY to fill the page.
				view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

				RemoteImageView remoteImageView = (RemoteImageView) view.findViewById(R.id.img_topapp_cover);

				if (remoteImageView != null) {
					// 设置远端地址
					remoteImageView.setImageUrl(coverUrl);
					remoteImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					remoteImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
				}
			}

			return view;
		}
	}

}
