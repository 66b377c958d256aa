package com.quanebex.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One class category on the home page's class tab: its type id (1-5, 7), the number of events and
 * the number of schools. Comes to NewMainActivity as the "iconbeans" extra.
 */
public class IconBean implements Parcelable {
	private int typeId;
	private int eventCount;
	private int schoolCount;

	public int getTypeId() {
		return typeId;
	}

	public int getEventCount() {
		return eventCount;
	}

	public int getSchoolCount() {
		return schoolCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the same order createFromParcel reads them. Changing one side without the
		// other swaps the counts.
		dest.writeInt(typeId);
		dest.writeInt(eventCount);
		dest.writeInt(schoolCount);
	}

	public static final Parcelable.Creator<IconBean> CREATOR = new Parcelable.Creator<IconBean>() {
		@Override
		public IconBean createFromParcel(Parcel source) {
			// There are no setters, so reading from a Parcel is the only way these fields get
			// filled.
			IconBean bean = new IconBean();
			bean.typeId = source.readInt();
			bean.eventCount = source.readInt();
			bean.schoolCount = source.readInt();
			return bean;
		}

		@Override
		public IconBean[] newArray(int size) {
			return new IconBean[size];
		}
	};
}
