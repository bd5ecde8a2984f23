/*
 * Carries the outcome of the SDK activity across a Parcel. A state, an optional message and an
 * optional Bundle are written and read back in the same fixed order.
 */
package org.welnofen.lib.propeller;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result the SDK activity returns to the hosting activity: a state, an optional message and the result
 * data of the protocol action that completed the activity.
 *
 */
public final class PropellerSDKResult implements Parcelable {

	/**
	 * Result states
	 */
	public static enum State {
		SUCCESS,
		FAILED
	}

	/**
	 * Reads state, message and data in exactly the order writeToParcel writes them; changing one
	 * side without the other misreads the parcel.
	 */
	public static final Parcelable.Creator<PropellerSDKResult> CREATOR = new Parcelable.Creator<PropellerSDKResult>() {
		@Override
		public PropellerSDKResult createFromParcel(Parcel source) {
			String state = source.readString();
			String message = source.readString();
			// The class's own loader lets the Bundle rebuild any custom Parcelable values it
			// holds.
			Bundle data = source.readBundle(PropellerSDKResult.class.getClassLoader());
			// A null state round-trips as null; a name not in State makes valueOf throw
			// IllegalArgumentException.
			return new PropellerSDKResult((state == null ? null : State.valueOf(state)), message, data);
		}

		@Override
		public PropellerSDKResult[] newArray(int size) {
			return new PropellerSDKResult[size];
		}
	};

	private State mState;
	private String mMessage;
	private Bundle mData;

	public PropellerSDKResult(State state, Bundle data) {
		this(state, null, data);
	}

	public PropellerSDKResult(State state, String message) {
		this(state, message, null);
	}

	public PropellerSDKResult(State state, String message, Bundle data) {
		mState = state;
		mMessage = message;
		mData = data;
	}

	public State getState() {
		return mState;
	}

	public String getMessage() {
		return mMessage;
	}

	public Bundle getData() {
		return mData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the constant's name so createFromParcel can restore it with State.valueOf.
		dest.writeString(mState == null ? null : mState.name());
		dest.writeString(mMessage);
		dest.writeBundle(mData);
	}
}
