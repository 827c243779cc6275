/*
 * Carries one log entry between components as a Parcelable and renders it as JSON text. content
 * and url are fixed at construction, while id and tags can be set afterwards. The Parcel
 * constructor reads id, content, url and tags in the same order writeToParcel writes them, and the
 * two must keep that order.
 */
package com.elderex.log;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log to post: its JSON content and the URL it goes to. The vault gives it an id and stores
 * its toString(), which holds "id", "content", "url" and "tags".
 */
public class LogItem implements Parcelable {

    private String id;
    private final String content;
    private final String url;
    /**
     * Starts empty, so toString and writeToParcel work before any setTags call.
     */
    private List<String> tags = new ArrayList<>();

    public LogItem(String content, String url) {
        this.content = content;
        this.url = url;
    }

    protected LogItem(Parcel in) {
        id = in.readString();
        content = in.readString();
        url = in.readString();
        // readStringList fills the list already there. The field initializer runs before this
        // constructor body, so tags is never null at this point.
        in.readStringList(tags);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getTags() {
        // Returns the live list, so a caller's changes show up in toString and in the parcel.
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        try {
            // Android's JSONObject.put removes a key whose value is null, so an item with no id
            // yet is written without an "id" key.
            return new JSONObject().put("id", id).put("content", content).put("url", url)
                    .put("tags", new JSONArray(tags)).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        // Nothing here is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(content);
        dest.writeString(url);
        dest.writeStringList(tags);
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
