/*
 * Wraps an Exception so it can be returned over Binder as a Parcelable. writeToParcel stores the
 * exception with Java serialization, and CREATOR reads it back into a new ApiException. The
 * exception and everything it references must be Serializable, and its class must load on the
 * receiving side.
 */
package com.obsatro.navui.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the Exception that a request threw on the NavApp's side back to the client. The exception crosses Binder
 * serialized.
 */
public class ApiException implements Parcelable {

    private final Exception mException;

    /**
     * @param exception what the NavApp's implementation threw
     */
    public ApiException(Exception exception) {
        mException = exception;
    }

    /**
     * @return what the NavApp's implementation threw
     */
    public Exception getException() {
        return mException;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mException);
    }

    /**
     * Reads an ApiException back with its deserialized Exception.
     */
    public static final Parcelable.Creator<ApiException> CREATOR = new Parcelable.Creator<ApiException>() {
        @Override
        public ApiException createFromParcel(Parcel source) {
            return new ApiException((Exception) source.readSerializable());
        }

        @Override
        public ApiException[] newArray(int size) {
            return new ApiException[size];
        }
    };
}
