/*
 * Moves one JSON request or reply across Binder. writeToParcel writes the object's JSON text as a
 * single string, and CREATOR parses that text into a new JSONObject. Text that doesn't parse
 * becomes NavAppInternalException rather than JSONException.
 */
package com.obsatro.navui.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request or a reply between a client and the NavApp. It carries a JSONObject, which crosses Binder as its JSON
 * text.
 */
public class ApiMessage implements Parcelable {

    private final JSONObject mObject;

    /**
     * @param object the message's JSON data
     */
    public ApiMessage(JSONObject object) {
        mObject = object;
    }

    /**
     * @return the message's JSON data
     */
    public JSONObject getObject() {
        return mObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constructor keeps the JSONObject itself, so changes made to it before this call are
        // sent too.
        dest.writeString(mObject.toString());
    }

    /**
     * Reads an ApiMessage back from its JSON text.
     */
    public static final Parcelable.Creator<ApiMessage> CREATOR = new Parcelable.Creator<ApiMessage>() {
        @Override
        public ApiMessage createFromParcel(Parcel source) {
            try {
                return new ApiMessage(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new NavAppInternalException("Malformatted ApiMessage", e);
            }
        }

        @Override
        public ApiMessage[] newArray(int size) {
            return new ApiMessage[size];
        }
    };
}
