package org.welnofen.lib.propeller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps a primitive value (Boolean, Byte, Float, Double, Integer, Long) or a String so that it can
 * be an item of a Bundle's Parcelable list.
 *
 */
public final class PrimitiveParcelable implements Parcelable {

	public static final Parcelable.Creator<PrimitiveParcelable> CREATOR = new Parcelable.Creator<PrimitiveParcelable>() {
		@Override
		public PrimitiveParcelable createFromParcel(Parcel source) {
			// Reads back whatever writeValue wrote, which includes its type tag, so the same boxed
			// type is restored.
			return new PrimitiveParcelable(source.readValue(PrimitiveParcelable.class.getClassLoader()));
		}

		@Override
		public PrimitiveParcelable[] newArray(int size) {
			return new PrimitiveParcelable[size];
		}
	};

	private Object mValue;

	PrimitiveParcelable(Object value) {
		mValue = value;
	}

	Object value() {
		return mValue;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The value must be a type Parcel.writeValue accepts. Other types fail at write time.
		dest.writeValue(mValue);
	}
}
