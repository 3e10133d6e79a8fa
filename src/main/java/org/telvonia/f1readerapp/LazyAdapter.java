/*
 * Binds a CategoryList of F1ReaderListItem entries to a list view, one row per item. Count and
 * items are read straight from whatever list was last given to the constructor or setList. getView
 * fills each row's title, site label, thumbnail, relative date and favourite mark, and tints the
 * site label from getColor or the item's own color string. It also highlights the row whose id
 * matches the selected id held by the application object, which is cast to F1Reader and also feeds
 * TimeAgo.
 */
package org.telvonia.f1readerapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LazyAdapter extends BaseAdapter {

    private Activity activity;
    CategoryList categoryList;
    F1Reader f1reader;
    /**
     * Static, so all instances share it; each constructor overwrites it with an inflater from its
     * own activity.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;

    public LazyAdapter(Activity a, CategoryList catList) {
        this.activity = a;
        // The application context must be an F1Reader, or this cast throws ClassCastException.
        f1reader = (F1Reader) activity.getApplicationContext();
        this.categoryList = catList;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    /**
     * Only swaps the reference; nothing here tells the list view to redraw.
     */
    public void setList(CategoryList catList)
    {
        categoryList = catList;
    }

    @Override
    public int getCount() {
        return categoryList.getCount();
    }

    @Override
    public Object getItem(int i) {
        return categoryList.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes whenever rows are inserted or removed.
        return i;
    }

    /**
     * Maps a numeric site id to a fixed label color, with several ids sharing one color. Unmatched
     * ids return 0, which as an ARGB int is fully transparent, so the label has no background
     * unless the item supplies its own color.
     */
    static int getColor(int siteId)
    {
        switch(siteId){
            case 1:
                return Color.parseColor("#206CFF");
            case 23:
                return Color.parseColor("#996633");
            case 8:
                return  Color.parseColor("#000000");
            case 5:
                return Color.parseColor("#64992C");
            case 0:
                return Color.parseColor("#CC0000");
            case 11:
                return Color.parseColor("#CC0000");
            case 2:
                return Color.parseColor("#EC7000");
            case 12:
                return Color.parseColor("#996633");
            case 14:
                return Color.parseColor("#0099CC");
            case 13:
                return Color.parseColor("#2DA2BB");
            case 6:
                return Color.parseColor("#CC00FF");
            case 21:
                return Color.parseColor("#0099CC");
            case 15:
                return Color.parseColor("#0000FF");
            case 3:
                return Color.parseColor("#5229A3");
            case 20:
                return Color.parseColor("#5229A3");
            case 16:
                return Color.parseColor("#8A0829");
            case 22:
                return Color.parseColor("#0099CC");
            case 9:
                return Color.parseColor("#AB8B00");
            case 18:
                return Color.parseColor("#616D7E");
            case 19:
                return Color.parseColor("#CC0088");
            case 4:
                return Color.parseColor("#006633");
            case 10:
                return Color.parseColor("#006633");
            case 99:
                return  Color.parseColor("#000000");
            case 17:
                return Color.parseColor("#006633");
            case 26:
                return Color.parseColor("#6600ff");
            case 25:
                return Color.parseColor("#24478f");
            case 24:
                return Color.parseColor("#434a56");
            case 7:
                return Color.parseColor("#AB8B00");
            default:
                return  0;
        }
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View vi = convertView;
        F1ReaderListItem li = categoryList.getItem(i);
        // Recycled rows are reused as they are; a new row is inflated only when none is passed in.
        if(convertView==null)
            vi = inflater.inflate(R.layout.item, null);


        // Clamps the position to the count, so clampedPosition is never greater than getCount().
        int clampedPosition = i>categoryList.getCount() ? categoryList.getCount() : i;
        // Zero means no selection.
        int selectedId = f1reader.getSelectedId();
        // With no selection, the first row is highlighted
        if((selectedId==0) ? (clampedPosition == 0) : (selectedId == li.getId())) {
            vi.setSelected(true);
            vi.setBackgroundColor(Color.parseColor("#aa33b5e5"));
        }
        else
        {
            vi.setSelected(false);
            // Recycled rows may still carry an earlier highlight, so the unselected branch must
            // clear it explicitly.
            vi.setBackgroundColor(Color.parseColor("#00000000"));
        }

        ImageView thumb_image=vi.findViewById(R.id.image);

        TextView title = vi.findViewById(R.id.text);

        title.setText(li.getTitle());

        TextView site = vi.findViewById(R.id.site);
        site.setText(li.getSite());

        // The site-id color is set first so that it stays if the item's own color is missing or
        // invalid.
        site.setBackgroundColor(getColor(li.getSiteid()));
        // parseColor throws on malformed strings and a null color throws on isEmpty; the empty
        // catch swallows both, leaving the site-id color.
        try
        {
            if (li.getColor().isEmpty() == false )
            site.setBackgroundColor(Color.parseColor(li.getColor()));}
        catch (Exception e)
        {}

        imageLoader.DisplayImage(li.getThumb(), thumb_image);

        // A new TimeAgo is built for every row that is drawn.
        TimeAgo tg = new TimeAgo(f1reader);
        TextView date = vi.findViewById(R.id.date);
        if (li.getDate()!=null && !li.getDate().equals("")) {
            // The date string holds seconds and timeAgo takes milliseconds, so "1500" becomes
            // 1500000.
            date.setText(tg.timeAgo(Long.valueOf(li.getDate()) * 1000));
        }
        else date.setText("");
        ImageView fav = vi.findViewById(R.id.favMark);
        if (li.isFav()) {
            fav.setVisibility(View.VISIBLE);
        }
        else {
            // GONE removes the mark's space from the layout, where INVISIBLE would leave a gap.
            fav.setVisibility(View.GONE);
        }
        return vi;
    }
}
