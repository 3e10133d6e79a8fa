/*
 * Holds one feed entry for list display: text and link fields, site data derived from the link,
 * and flags for selection, read, processed, video and favourite state. It is Parcelable so it can
 * travel in Intents and Bundles. writeToParcel and the Parcel constructor move the same fields in
 * the same order, except the attached NewsArticle, which is not written and comes back null.
 */
package org.telvonia.f1readerapp;

import android.os.Parcel;
import android.os.Parcelable;

public class F1ReaderListItem implements Parcelable {
 
    private String title;
    /**
     * Package-private and left out of the parcel.
     */
    NewsArticle article;
    private String description;
    private String url;
    private String thumb;
    private String site;
    private String color;
    private int id;
    private String f1rUrl;
    private String date;

    private int siteid;
    private boolean selected;
    private boolean isRead;
    private boolean isProcessed;
    private boolean isVideo;
    private boolean isFav;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
 
    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    public void setProcessed(boolean isProcessed) {
        this.isProcessed = isProcessed;
    }

    public NewsArticle getArticle() {
        return article;
    }

    public void setArticle(NewsArticle article) {
        this.article = article;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getUrl() { 
    	return url;
    }

    /**
     * Derives siteid and site from the link, overwriting earlier setSite or setSiteid values; call
     * those after setUrl to override them.
     */
    public void setUrl(String url) {
        siteid = NewsArticle.getSiteID(url);
        site = F1Reader.getSiteName(siteid);
        this.url = url;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        // f1rUrl becomes the decimal id, e.g. id 42 gives "42"; a later setF1rUrl replaces it.
        setF1rUrl(id+"");
        this.id = id;
    }

    public String getF1rUrl() {
        return f1rUrl;
    }

    public void setF1rUrl(String url) {
        this.f1rUrl = url;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSiteid() {
        return siteid;
    }

    public void setSiteid(int siteid) {
        this.siteid = siteid;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isFav() {
        return isFav;
    }

    public void setFav(boolean isFav) {
        this.isFav = isFav;
    }

    // below is required for parcelable
    
    @Override
    public int describeContents() {
        // Zero says the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly; a new field has to be added at
     * the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(thumb);
        dest.writeString(site);
        dest.writeString(color);
        dest.writeInt(id);
        dest.writeInt(siteid);
        dest.writeString(f1rUrl);
        dest.writeString(date);
        // Each boolean goes out as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (selected?1:0));
        dest.writeByte((byte) (isRead?1:0));
        dest.writeByte((byte) (isProcessed?1:0));
        dest.writeByte((byte) (isVideo?1:0));
        dest.writeByte((byte) (isFav?1:0));
    }

    public F1ReaderListItem() {
    }

    /**
     * Fields are assigned directly, so site and siteid come from the parcel instead of being
     * derived again from url.
     */
    protected F1ReaderListItem(Parcel in) {  // same order in parcel
        this.title = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.thumb = in.readString();
        this.site = in.readString();
        this.color = in.readString();
        this.id = in.readInt();
        this.siteid = in.readInt();
        this.f1rUrl = in.readString();
        this.date = in.readString();
        this.selected = in.readByte()!=0;
        this.isRead = in.readByte()!=0;
        this.isProcessed = in.readByte()!=0;
        this.isVideo = in.readByte()!=0;
        this.isFav = in.readByte()!=0;
    }

    /**
     * Required by Parcelable; the platform uses it to rebuild single items and arrays of items.
     */
    public static final Creator<F1ReaderListItem> CREATOR = new Creator<F1ReaderListItem>() {
        @Override
        public F1ReaderListItem createFromParcel(Parcel in) {
            return new F1ReaderListItem(in);
        }

        @Override
        public F1ReaderListItem[] newArray(int size) {
            return new F1ReaderListItem[size];
        }
    };
}
