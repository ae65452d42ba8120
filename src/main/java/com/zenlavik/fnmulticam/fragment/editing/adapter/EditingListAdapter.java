/*
 * Drives a grid of square tiles from a list it shares with its owner and reads again on every
 * bind. getCount adds one slot past the list for the add tile, and getView fills a reused or new
 * Tile from three subclass hooks: thumbnailOf, labelOf and placeholderIcon. The only state of its
 * own is selectedIndex, which decides which tile gets the yellow frame and the visible delete
 * button. Taps are passed on as plain positions to the ItemListener, which is read at click time,
 * so setting it after the grid is shown still works. After the owner changes the list it must call
 * notifyDataSetChanged, as setSelectedIndex does.
 */
package com.zenlavik.fnmulticam.fragment.editing.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import editor.library_fneditor.FloatMath;

/**
 * Shared tile grid of the editor's item lists. The grid shows one square tile per item and, at
 * position list.size(), an "add" tile. The selected tile is framed and carries the delete button;
 * EditingFragment always deletes its selected item, so no other tile offers one.
 */
public abstract class EditingListAdapter<T> extends BaseAdapter {

    public interface ItemListener {
        /**
         * position == list size is the add tile.
         */
        void onItemClick(int position);

        /**
         * Only the delete button raises this, and setSelectedTile shows that button only on the
         * tile whose position equalled selectedIndex when it was bound, so the position is the
         * selected one.
         */
        void onItemDelete(int position);
    }

    protected final Activity activity;
    /**
     * The list is stored by reference, not copied, so additions and removals by the owner show up
     * on the next bind.
     */
    protected final ArrayList<T> items;
    /**
     * While null, taps on tiles and delete buttons are ignored.
     */
    private ItemListener itemListener;
    /**
     * Any value that matches no item position frames nothing; this includes the list size, because
     * the add tile is always bound unselected.
     */
    private int selectedIndex = -1;

    protected EditingListAdapter(Activity activity, ArrayList<T> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * -1 selects nothing.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Rebinds the visible tiles, which moves the frame and the delete button to the new
        // position.
        notifyDataSetChanged();
    }

    /**
     * Picture for an item's tile, or null for none.
     */
    protected abstract Bitmap thumbnailOf(T item);

    /**
     * Caption for an item's tile.
     */
    protected abstract String labelOf(T item);

    /**
     * Icon shown when an item has no picture.
     */
    protected int placeholderIcon() {
        return android.R.drawable.ic_menu_gallery;
    }

    /**
     * Milliseconds as m:ss.s, the way the range bar shows times.
     */
    protected static String formatDuration(int milliseconds) {
        // Both the division by 1000 and the text form are handled by FloatMath.
        return FloatMath.formatTime(FloatMath.divide(milliseconds, 1000, 1));
    }

    @Override
    public int getCount() {
        // The extra slot is the add tile, so an empty list still gives a count of 1.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add tile has no item, so callers get null for position list.size().
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when an item before it is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a Tile can be reused. Every part of it is reset below, so a tile that last showed
        // an item can safely become the add tile, and the reverse.
        Tile tile = convertView instanceof Tile ? (Tile) convertView : new Tile(activity);

        if (position < items.size()) {
            T item = items.get(position);
            Bitmap thumbnail = thumbnailOf(item);
            // A real picture is cropped to fill the square, while the placeholder icon is only
            // centred so it is not stretched.
            if (thumbnail != null) {
                tile.picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tile.picture.setImageBitmap(thumbnail);
            } else {
                tile.picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                tile.picture.setImageResource(placeholderIcon());
            }
            tile.label.setText(labelOf(item));
            tile.label.setVisibility(View.VISIBLE);
            tile.setSelectedTile(position == selectedIndex);
        } else {
            // The add tile hides its caption and is never selected, so it never offers delete.
            tile.picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            tile.picture.setImageResource(android.R.drawable.ic_input_add);
            tile.label.setVisibility(View.GONE);
            tile.setSelectedTile(false);
        }

        // New listeners are set on every bind so that a recycled tile reports the position it
        // shows now, not the one it showed before.
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(position);
                }
            }
        });
        tile.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemDelete(position);
                }
            }
        });
        return tile;
    }

    /**
     * Square tile: picture, caption along the bottom, delete button in the top-right corner.
     */
    private static class Tile extends FrameLayout {

        final ImageView picture;
        final TextView label;
        final ImageView delete;
        /**
         * This is the tile's background. Its dark fill stays the same, while setSelectedTile
         * changes only its stroke.
         */
        private final GradientDrawable frame = new GradientDrawable();

        Tile(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            // The padding equals the 3dp stroke width, so children stay inside the frame; at
            // density 2 both are 6 px.
            int pad = Math.round(3 * density);
            setPadding(pad, pad, pad, pad);
            frame.setColor(0xFF202020);
            setBackground(frame);

            picture = new ImageView(context);
            addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            label.setTextColor(Color.WHITE);
            // A half-transparent black strip keeps the white caption readable over any picture.
            label.setBackgroundColor(0x80000000);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            // The delete button is added last, so it draws above the picture and the caption.
            delete = new ImageView(context);
            delete.setImageResource(android.R.drawable.ic_delete);
            // At density 3 the 28dp button is 84 px square.
            int side = Math.round(28 * density);
            addView(delete, new LayoutParams(side, side, Gravity.TOP | Gravity.END));
        }

        void setSelectedTile(boolean selected) {
            float density = getResources().getDisplayMetrics().density;
            // The stroke is always set and only made transparent when the tile is unselected, so
            // the tile's drawn size is the same in both states.
            frame.setStroke(Math.round(3 * density), selected ? Color.YELLOW : Color.TRANSPARENT);
            delete.setVisibility(selected ? VISIBLE : GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width spec is passed as the height spec, so the height always equals the column
            // width and the tile is square.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
