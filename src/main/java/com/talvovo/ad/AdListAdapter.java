/*
 * Shows a list of FileInfo entries in rows built entirely in code, one row per entry. getView
 * reuses a recycled row by reading back the ViewHolder stored as the row's tag. On each bind it
 * gives the holder fresh delete and read listeners tied to that position and item. A delete tap
 * removes the entry from the backing list and refreshes the list, then tells the optional
 * ItemListener. A read tap only forwards the item to onItemClick.
 */
package com.talvovo.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovo.image.DrawableUtils;
import com.talvovo.image.ImageUtils;
import com.talvovo.model.FileInfo;

import java.util.ArrayList;

public class AdListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor stores the caller's list reference, so deletions made from a row also change
     * the caller's list.
     */
    private ArrayList<FileInfo> ads;
    /**
     * Optional; when it is null, a delete still removes the row locally and a read tap does
     * nothing.
     */
    private ItemListener itemListener;

    public AdListAdapter(Context context, ArrayList<FileInfo> ads) {
        this.context = context;
        this.ads = ads;
    }

    /**
     * Uses ArrayList.get, so a position outside 0..size-1 throws; getItem and getView both go
     * through here.
     */
    public FileInfo getAd(int position) {
        return ads.get(position);
    }

    public void setItemListener(ItemListener listener) {
        this.itemListener = listener;
    }

    @Override
    public int getCount() {
        return ads.size();
    }

    @Override
    public Object getItem(int position) {
        return getAd(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids of later rows shift down by one after a deletion.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View root = null;
        ViewHolder holder = null;
        // A null convertView means there is no recycled row, so a new holder is built. The
        // holder's constructor stores itself as the root's tag, which lets the else branch recover
        // it from a recycled view.
        if (convertView == null) {
            holder = new ViewHolder(context);
            root = holder.getRootLayout();
        } else {
            holder = (ViewHolder) convertView.getTag();
            root = convertView;
        }
        final FileInfo item = getAd(position);
        // Listeners are replaced on every bind because a recycled holder still carries the
        // closures of the row it showed before. Each closure captures this call's position and
        // item.
        holder.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by the captured position, then notifies so visible rows rebind with
                // fresh positions. For example, deleting position 2 of 5 leaves 4 items, and the
                // old position 3 is rebound as 2. The listener receives the item after it has
                // already left the list.
                ads.remove(position);
                notifyDataSetChanged();
                if (itemListener != null) {
                    itemListener.onItemDelete(item);
                }
            }
        });
        holder.setReadListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(item);
                }
            }
        });
        // Bound after both listeners are set, so the texts and the forwarding handlers match this
        // item.
        holder.bind(item);
        return root;
    }

    /**
     * Builds one horizontal row: the title takes the leftover width, followed by the note, the
     * delete icon and a fixed-size read button. It keeps the two listeners that bind's click
     * handlers forward to.
     */
    private class ViewHolder {
        private LinearLayout rootLayout;
        private TextView titleText;
        private TextView subtitleText;
        private ImageView deleteIcon;
        private View.OnClickListener deleteListener;
        private TextView readButton;
        private View.OnClickListener readListener;

        public ViewHolder(Context context) {
            // Full width with a height of 48 through dpToPx; the row also gets 12 of horizontal
            // padding on each side and centres its children vertically.
            LinearLayout.LayoutParams rootParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dpToPx(context, 48));
            rootLayout = new LinearLayout(context);
            rootLayout.setPadding(ImageUtils.dpToPx(context, 12),
                    0, ImageUtils.dpToPx(context, 12), 0);
            rootLayout.setGravity(Gravity.CENTER_VERTICAL);
            rootLayout.setLayoutParams(rootParam);

            // Zero width with weight 1 makes the title take only what the note, icon and button
            // leave, cut to a single line.
            LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParam.weight = 1;
            titleText = new TextView(context);
            titleText.setSingleLine();
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            titleText.setTextColor(Color.parseColor("#333333"));
            rootLayout.addView(titleText, titleParam);

            LinearLayout.LayoutParams subtitleParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subtitleParam.setMargins(ImageUtils.dpToPx(context, 20),
                    0, ImageUtils.dpToPx(context, 26), 0);
            subtitleText = new TextView(context);
            subtitleText.setSingleLine();
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            subtitleText.setTextColor(Color.parseColor("#999999"));
            rootLayout.addView(subtitleText, subtitleParam);

            LinearLayout.LayoutParams deleteParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            deleteIcon = new ImageView(context);
            deleteIcon.setImageBitmap(ImageUtils.getDeleteImage());
            rootLayout.addView(deleteIcon, deleteParam);

            // The read button has a fixed 51 by 25 box through dpToPx and a left margin of 20. It
            // gets a rounded blue fill and a centred white label.
            LinearLayout.LayoutParams readParam = new LinearLayout.LayoutParams(
                    ImageUtils.dpToPx(context, 51),
                    ImageUtils.dpToPx(context, 25));
            readParam.setMargins(ImageUtils.dpToPx(context, 20), 0, 0, 0);
            readButton = new TextView(context);
            readButton.setBackgroundDrawable(DrawableUtils.createRoundDrawable(Color.parseColor("#5aadf9"),
                    ImageUtils.dpToPx(context, 4)));
            readButton.setGravity(Gravity.CENTER);
            readButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            readButton.setTextColor(Color.WHITE);
            readButton.setText("读取");
            rootLayout.addView(readButton, readParam);

            // getView's recycle branch casts getTag() to ViewHolder, so this tag must be set on
            // every root built here.
            rootLayout.setTag(this);
        }

        public LinearLayout getRootLayout() {
            return rootLayout;
        }

        public void setDeleteListener(View.OnClickListener listener) {
            this.deleteListener = listener;
        }

        /**
         * Sets the title from label and the subtitle from note. The click handlers read
         * deleteListener and readListener at tap time, so the setters called before bind take
         * effect. A null listener makes the tap do nothing.
         */
        public void bind(final FileInfo fileInfo) {
            titleText.setText(fileInfo.label);
            subtitleText.setText(fileInfo.note);
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onClick(v);
                    }
                }
            });
            readButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (readListener != null) {
                        readListener.onClick(v);
                    }
                }
            });
        }

        public void setReadListener(View.OnClickListener listener) {
            this.readListener = listener;
        }

    }

    /**
     * Row callbacks; onItemDelete is called after the item has already been removed and the
     * adapter notified.
     */
    public interface ItemListener {
        void onItemClick(FileInfo fileInfo);

        void onItemDelete(FileInfo fileInfo);
    }
}
