/*
 * Carries one recorded item as plain fields, an int type plus 23 nullable strings, and lets it
 * pass between components through Android's Parcel mechanism. Objects are either built empty and
 * filled by setters, or rebuilt by CREATOR from a Parcel, whose constructor reads fields in the
 * exact order writeToParcel writes them. No method validates or transforms values, and getters
 * return what was set or read.
 */
package com.evdelia.webaxn.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns off all warnings for the class, so lint and the compiler report nothing about it.
 */
@SuppressWarnings("ALL")
public class RecorderData implements Parcelable {
    /**
     * The only int field; it is written first with writeInt and read first with readInt, so it
     * must stay at the head of the parcel layout.
     */
    private int type;
    private String title;
    /**
     * Has a getter but no setter, so only the Parcel constructor can give it a value; objects made
     * with the no-argument constructor keep it null.
     */
    private String fileName;
    private String url;
    private String subject;
    private String payload;
    private String selector;
    private String value;
    private String attribute;
    private String event;
    private String text;
    private String target;
    private String xpath;
    private String description;
    private String hint;
    private String container;
    private String className;
    private String resourceId;
    private String contentDesc;
    private String href;
    private String tag;
    private String parentName;
    private String extra;
    private String note;


    /**
     * Leaves type at 0 and every string null until setters are called; fields never set travel
     * through a Parcel as null.
     */
    public RecorderData() {
    }

    public String getExtra() {
        return extra;
    }

    public String getNote() {
        return note;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContentDesc(String contentDesc) {
        this.contentDesc = contentDesc;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getTitle() {
        return title;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getSelector() {
        return selector;
    }

    public String getTarget() {
        return target;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getAttribute() {
        return attribute;
    }

    /**
     * Returns 0 because only an int and strings are written, with no file descriptors that would
     * call for CONTENTS_FILE_DESCRIPTOR.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getValue() {
        return value;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getText() {
        return text;
    }

    public String getEvent() {
        return event;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentDesc() {
        return contentDesc;
    }

    public String getContainer() {
        return container;
    }

    public String getHref() {
        return href;
    }

    public String getClassName() {
        return className;
    }

    public String getTag() {
        return tag;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getXpath() {
        return xpath;
    }

    public String getDescription() {
        return description;
    }

    public String getHint() {
        return hint;
    }

    public String getSubject() {
        return subject;
    }

    public int getType() {
        return type;
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances, so its name
     * and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<RecorderData> CREATOR = new Parcelable.Creator<RecorderData>() {


        @Override
        public RecorderData createFromParcel(Parcel source) {
            return new RecorderData(source);
        }

        @Override
        public RecorderData[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, for when a Parcel holds an
            // array of these objects.
            return new RecorderData[size];
        }
    };

    /**
     * Reads values in exactly the order writeToParcel writes them, which differs from the
     * declaration order: target comes before text here. Since almost all fields are strings, a
     * mismatch would not fail but would silently move values; swapping these two reads, for
     * example, would put the saved text into target.
     */
    protected RecorderData(Parcel in) {
        this.type = in.readInt();
        this.title = in.readString();
        this.fileName = in.readString();
        this.url = in.readString();
        this.subject = in.readString();
        this.payload =in.readString();
        this.selector = in.readString();
        this.value = in.readString();
        this.attribute = in.readString();
        this.event = in.readString();
        this.target = in.readString();
        this.text = in.readString();
        this.xpath = in.readString();
        this.description = in.readString();
        this.hint = in.readString();
        this.container = in.readString();
        this.className = in.readString();
        this.resourceId = in.readString();
        this.contentDesc = in.readString();
        this.href = in.readString();
        this.tag = in.readString();
        this.parentName = in.readString();
        this.extra =in.readString();
        this.note = in.readString();

    }

    /**
     * flags is not used. A new field needs a write here and a read in the Parcel constructor at
     * the same position; writeString accepts null, and readString gives it back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(fileName);
        dest.writeString(url);
        dest.writeString(subject);
        dest.writeString(payload);
        dest.writeString(selector);
        dest.writeString(value);
        dest.writeString(attribute);
        dest.writeString(event);
        dest.writeString(target);
        dest.writeString(text);
        dest.writeString(xpath);
        dest.writeString(description);
        dest.writeString(hint);
        dest.writeString(container);
        dest.writeString(className);
        dest.writeString(resourceId);
        dest.writeString(contentDesc);
        dest.writeString(href);
        dest.writeString(tag);
        dest.writeString(parentName);
        dest.writeString(extra);
        dest.writeString(note);

    }

    public String getPayload() {
        return payload;
    }

    public String getParentName() {
        return parentName;
    }
}
