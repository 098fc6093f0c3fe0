/*
 * Caches a list of display rows per address, built from SmsMng's private store, so the UI's
 * mSelected flags survive between calls. getDetailList builds a list on the first request and
 * returns that same instance afterwards. deleteSms copies the flags into the underlying SmsItems,
 * lets SmsMng delete the selected ones, and then removes the same rows from the cached list.
 */
package com.brarelix.MobileAcceleration_V5.model;

import android.content.Context;

import com.brarelix.MobileAcceleration_V5.model.AddressHelper.AdrItem;
import com.brarelix.MobileAcceleration_V5.model.SmsMng.SmsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One number's private messages for SmsActivity, read from SmsMng's store. The list handed out
 * is kept, so the selection made on it is what deleteSms deletes.
 */
public class SmsHelper {
	public static class SmsDetail {
		public String mAddress;
		public String mBody;
		public long mDate;
		public int mType;
		public boolean mSelected;
		/**
		 * Links back to the stored message, which carries the selection to SmsMng.
		 */
		SmsItem mItem;
	}

	private static volatile SmsHelper singleton;
	private final Context mContext;
	private final Map<String, List<SmsDetail>> mLists = new HashMap<String, List<SmsDetail>>();

	private SmsHelper(Context context) {
		mContext = context.getApplicationContext();
	}

	public static SmsHelper getInstance(Context context) {
		if (context == null)
			return null;
		if (singleton == null) {
			synchronized (SmsHelper.class) {
				if (singleton == null)
					singleton = new SmsHelper(context);
			}
		}
		return singleton;
	}

	/**
	 * A cached list is not rebuilt here, so messages stored after the first call for an address do
	 * not appear in it.
	 */
	public synchronized List<SmsDetail> getDetailList(String address) {
		List<SmsDetail> list = mLists.get(address);
		if (list == null) {
			list = new ArrayList<SmsDetail>();
			for (SmsItem s : SmsMng.getInstance(mContext).getSms(address)) {
				SmsDetail d = new SmsDetail();
				d.mAddress = s.mAddress;
				d.mBody = s.mBody;
				d.mDate = s.mDate;
				d.mType = s.mType;
				d.mItem = s;
				list.add(d);
			}
			mLists.put(address, list);
		}
		return list;
	}

	/** The private contact's name for a number, else the number itself. */
	public String getAdr(String address) {
		if (address == null)
			return "";
		// The lookup uses the number without +86, so +8612345 and 12345 find the same contact.
		AdrItem adr = AddressHelper.getInstance(mContext).getAdr(SmsMng.strip(address));
		return adr != null ? adr.mName : address;
	}

	/** Deletes the selected messages of this number. */
	public synchronized void deleteSms(String address) {
		List<SmsDetail> list = mLists.get(address);
		if (list == null)
			return;
		List<SmsItem> items = new ArrayList<SmsItem>();
		List<SmsDetail> gone = new ArrayList<SmsDetail>();
		for (SmsDetail d : list) {
			// Every item's flag is overwritten, so an older mark left on an SmsItem cannot delete
			// a row that is now unselected.
			d.mItem.mIsSelected = d.mSelected;
			items.add(d.mItem);
			if (d.mSelected)
				gone.add(d);
		}
		// SmsMng prunes the temporary items list, not this cache, so the cached list is pruned
		// separately.
		SmsMng.getInstance(mContext).deleteSms(items);
		list.removeAll(gone);
	}
}
