/*
 * Hosts movable overlay views for an editing screen: images and texts that can be dragged, scaled,
 * rotated and deleted by touch, plus stickers that are only added, shown, hidden and removed. Each
 * overlay is recorded as a DrawItem in one of three lists, together with a bounds rectangle, and
 * each image or text view keeps four corner points that the touch handles are tested against. A
 * single working matrix and a saved snapshot belong to whichever item is selected.
 * loadImage/loadText, reloadImage/reloadText and selectImage/selectText set that selection, and
 * the shared touch listener then transforms it according to EditingFragment.editMode (2 for texts,
 * 3 for images). Each transform is written back into the view with corners and bounds recomputed,
 * and position, rotation and scale are reported through OnDrawViewListener.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.download.Logger;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment;
import com.zenlavik.fnmulticam.fragment.editing.view.sticker.StickerView;
import com.zenlavik.fnmulticam.fragment.editing.view.image.DrawImageView;
import com.zenlavik.fnmulticam.fragment.editing.view.text.DrawTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import editor.library_fneditor.DrawLayer;
import editor.library_fneditor.ImageItem;
import editor.library_fneditor.TextItem;

/**
 * The position, size, offset and matrix fields are not per item: they are overwritten by whichever
 * item was last added, updated or selected, so each geometry step reads them for the current
 * selection only.
 */
public class FNDrawView extends FrameLayout {

    /********Drawing Image********/
    private DrawImageView selectedImageView;

    /********Drawing Text********/
    private DrawTextView textView;

    /********Drawing Sticker********/
    private StickerView stickerView;

    /**
     * Index into images, texts or stickers, or -1 for none. addImage/addText/addSticker set it to
     * the new last index; selectImage and selectText clear both the image and text indexes before
     * choosing one.
     */
    private int selectedImage = -1;
    private int selectedText = -1;
    private int selectedSticker = -1;

    /**
     * Item position read when an item is added or updated; it is the translation of the initial
     * matrix and the origin of the initial corner points.
     */
    private float posX;
    private float posY;
    /**
     * Running position reported through setPosition on ACTION_UP, seeded from the item position on
     * add, update or select and increased by each drag's translation.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Unscaled size of the current item; updateTextBounds and updateImageBounds project corners
     * from it, so it must belong to the item whose bounds are being rebuilt.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Working transform of the selected item, replaced on add and update and re-read from the view
     * on sync and ACTION_DOWN.
     */
    private Matrix matrix = new Matrix();
    /**
     * Snapshot taken at ACTION_DOWN and on sync; every move restores matrix from it and applies
     * the whole gesture again, so repeated move events do not compound.
     */
    private Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 states
    private static final int NONE = 0;          // None
    /**
     * DRAG is chosen on every ACTION_DOWN that finds a selected item, then promoted to SCALE when
     * the touch lands on the bottom-right handle.
     */
    private static final int DRAG = 1;          // Drag View
    private static final int SCALE = 2;         // Scale View
    private int dragState = NONE;

    // Remember some things for zooming
    private PointF touchDown = new PointF();
    /**
     * Centre used for scaling and rotating, taken as the midpoint of the top-left and bottom-right
     * corners when a scale gesture starts.
     */
    private PointF pivot;

    /**
     * Distance from pivot to the bottom-right corner at gesture start; the scale factor is the
     * current finger distance divided by this.
     */
    private float startDistance;
    /**
     * Angle from pivot to the down point; rotation is the current angle minus this.
     */
    private float startAngle;

    /**
     * Each entry pairs a view with its bounds; selectImage and selectText read
     * EditingFragment.imageItems and textItems with the same index as these lists.
     */
    private List<DrawItem> images = new ArrayList<>();
    private List<DrawItem> texts = new ArrayList<>();
    private List<DrawItem> stickers = new ArrayList<>();

    /**
     * Last ACTION_DOWN time per text view for double-tap detection; weak keys let views that are
     * no longer referenced drop out. tapCount is shared across all views.
     */
    private WeakHashMap<View, Long> tapTimes = new WeakHashMap<>();
    private OnDrawViewListener listener;
    private int tapCount = 0;

    /**
     * Callbacks fired from touch handling and removal; onItemRemoved gets the index in whichever
     * list the item was removed from.
     */
    public interface OnDrawViewListener {
        void onItemDoubleTapped(int position);

        void onItemRemoved(int position);

        /**
         * Receives offsetX/offsetY after a drag ends.
         */
        void setPosition(float offsetX, float offsetY);

        /**
         * Receives whole degrees in the range 0 to 359.
         */
        void setRotation(float rotate);

        void setScale(float scale);
    }

    /**
     * No extra setup is done in the constructors; lists and matrices come from the field
     * initializers.
     */
    public FNDrawView(Context context) {
        super(context);
    }

    public FNDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FNDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates a DrawImageView around the view built by the item, attaches it as a child, gives it
     * an initial transform from the item and appends a new DrawItem that becomes the selection.
     * loadImage follows with syncSelectedImage, which rebuilds corners and bounds from the view's
     * matrix.
     */
    private void addImage(ImageItem item) {
        // The selectedImageView field now refers to the new view, not the previously selected one.
        selectedImageView = new DrawImageView(this.getContext());
        selectedImageView.setup((ImageView) item.createView(this.getContext()), item.getWidth(), item.getHeight());
        this.addView(selectedImageView);
        // The size is recorded before any bounds work, because later projections read these
        // fields.
        viewWidth = item.getWidth();
        viewHeight = item.getHeight();

        // Sync position
        posX = item.getPositionX();
        posY = item.getPositionY();
        offsetX = posX;
        offsetY = posY;

        // Sync scale & rotate
        matrix = new Matrix();
        // A fresh Matrix is built so the field no longer refers to the previous item's matrix
        // object.
        matrix.reset();
        matrix.postTranslate(posX, posY);
        // Translation comes first, then scale and rotation about the item's centre in parent
        // coordinates. Example: position (100,200), size 80x40, scale 2 gives centre (140,220), so
        // the top-left corner lands at (60,180) and the bottom-right at (220,260).
        matrix.postScale(item.getScale(), item.getScale(), posX + item.getWidth() / 2.0F, posY + item.getHeight() / 2.0F);
        matrix.postRotate(item.getRotate(), posX + item.getWidth() / 2.0F, posY + item.getHeight() / 2.0F);
        // The corner points set next describe the untransformed rectangle; they serve as handle
        // positions until updateImageBounds replaces them with projected ones.
        selectedImageView.setMatrix(matrix);

        // Set view bounds vertices
        selectedImageView.topLeft.set(posX, posY);                                        //0 0
        selectedImageView.topRight.set(posX + viewWidth, posY);                           //1 0
        selectedImageView.bottomLeft.set(posX, posY + viewHeight);                        //0 1
        selectedImageView.bottomRight.set(posX + viewWidth, posY + viewHeight);           //1 1

        // Set actual bounds
        BoundsRect actualBounds = new BoundsRect();
        // These bounds have no padding; updateImageBounds later widens them by 30 on each side.
        actualBounds.setLeft(posX);
        actualBounds.setTop(posY);
        actualBounds.setRight(posX + viewWidth);
        actualBounds.setBottom(posY + viewHeight);

        // Add draw item
        DrawItem newDrawItem = new DrawItem();
        newDrawItem.setImageView(selectedImageView);
        newDrawItem.setBounds(actualBounds);
        // Appending makes the new index images.size() - 1, which becomes the selection below.
        images.add(newDrawItem);

        // One listener is shared by every child; it never reads the touched view, so a touch on
        // any child acts on the selected item of the current edit mode.
        selectedImageView.setOnTouchListener(touchListener);
        selectedImage = images.size() - 1;
    }

    /**
     * Same steps as addImage for a DrawTextView, appended to texts and selected; loadText follows
     * with syncSelectedText.
     */
    private void addText(TextItem item) {
        //Add TextView
        textView = new DrawTextView(this.getContext());
        // The item's view is cast to TextView, so createView is expected to return one for text
        // items.
        textView.setup((TextView) item.createView(this.getContext()), item.getWidth(), item.getHeight());
        this.addView(textView);

        //Add TextView properties
        viewWidth = item.getWidth();
        viewHeight = item.getHeight();

        // Sync position
        posX = item.getPositionX();
        posY = item.getPositionY();
        offsetX = posX;
        offsetY = posY;

        // Sync scale & rotate
        matrix = new Matrix();
        // Same order as for images: translate to the position, then scale and rotate about the
        // unscaled centre.
        matrix.reset();
        matrix.postTranslate(posX, posY);
        matrix.postScale(item.getScale(), item.getScale(), posX + item.getWidth() / 2.0F, posY + item.getHeight() / 2.0F);
        matrix.postRotate(item.getRotate(), posX + item.getWidth() / 2.0F, posY + item.getHeight() / 2.0F);
        textView.setMatrix(matrix);

        // Set view bounds vertices
        textView.topLeft.set(posX, posY);                                        //0 0
        textView.topRight.set(posX + viewWidth, posY);                           //1 0
        textView.bottomLeft.set(posX, posY + viewHeight);                        //0 1
        textView.bottomRight.set(posX + viewWidth, posY + viewHeight);           //1 1

        // Set new bounds
        BoundsRect actualBounds = new BoundsRect();
        // Unpadded until updateTextBounds pads them by 30.
        actualBounds.setLeft(posX);
        actualBounds.setTop(posY);
        actualBounds.setRight(posX + viewWidth);
        actualBounds.setBottom(posY + viewHeight);

        // Add draw item
        DrawItem newDrawItem = new DrawItem();
        newDrawItem.setTextView(textView);
        newDrawItem.setBounds(actualBounds);
        texts.add(newDrawItem);

        textView.setOnTouchListener(touchListener);
        // The new text becomes the selection; selectedImage is not touched here.
        selectedText = texts.size() - 1;
    }

    /**
     * Applies the item's geometry to the existing view at selectedImage, which must be a valid
     * index; no child is added or removed.
     */
    private void updateImage(ImageItem item) {
        //Update ImageView
        selectedImageView = images.get(selectedImage).getImageView();

        // Update view properties
        viewWidth = item.getWidth();
        viewHeight = item.getHeight();

        // Sync position
        posX = item.getPositionX();
        // Offsets restart from the item position, dropping any drag total accumulated earlier.
        posY = item.getPositionY();
        offsetX = posX;
        offsetY = posY;

        // Sync scale & rotate
        matrix = new Matrix();
        matrix.reset();
        matrix.postTranslate(posX, posY);
        matrix.postScale(item.getScale(), item.getScale(), posX + item.getWidth() / 2.0F, posY + item.getHeight() / 2.0F);
        matrix.postRotate(item.getRotate(), posX + item.getWidth() / 2.0F, posY + item.getHeight() / 2.0F);
        selectedImageView.setMatrix(matrix);

        // Set view bounds vertices
        selectedImageView.topLeft.set(posX, posY);                                        //0 0
        selectedImageView.topRight.set(posX + viewWidth, posY);                           //1 0
        selectedImageView.bottomLeft.set(posX, posY + viewHeight);                        //0 1
        selectedImageView.bottomRight.set(posX + viewWidth, posY + viewHeight);           //1 1

        // Set new bounds
        BoundsRect actualBounds = images.get(selectedImage).getBounds();
        // The existing BoundsRect is mutated in place, so setBounds below stores the same object
        // again.
        actualBounds.setLeft(posX);
        actualBounds.setTop(posY);
        actualBounds.setRight(posX + viewWidth);
        actualBounds.setBottom(posY + viewHeight);

        // Update draw item
        DrawItem drawItem = images.get(selectedImage);
        drawItem.setImageView(selectedImageView);
        drawItem.setBounds(actualBounds);
    }

    /**
     * Besides geometry, pushes the item's text, colour and typeface into the existing view at
     * selectedText before the matrix is rebuilt.
     */
    private void updateText(TextItem item) {
        //Update TextView
        textView = texts.get(selectedText).getTextView();

        //Reset properties
        texts.get(selectedText).getTextView().setText(item.getText());
        texts.get(selectedText).getTextView().setTextColor(item.getTextColor());
        texts.get(selectedText).getTextView().setTextTypeface(item.getTypeface());

        //Update properties
        viewWidth = item.getWidth();
        viewHeight = item.getHeight();

        // Sync position
        posX = item.getPositionX();
        posY = item.getPositionY();
        offsetX = posX;
        offsetY = posY;

        // Sync scale & rotate
        matrix = new Matrix();
        matrix.reset();
        matrix.postTranslate(posX, posY);
        matrix.postScale(item.getScale(), item.getScale(), posX + item.getWidth() / 2.0F, posY + item.getHeight() / 2.0F);
        matrix.postRotate(item.getRotate(), posX + item.getWidth() / 2.0F, posY + item.getHeight() / 2.0F);
        textView.setMatrix(matrix);

        // Set view bounds vertices
        textView.topLeft.set(posX, posY);                                        //0 0
        textView.topRight.set(posX + viewWidth, posY);                           //1 0
        textView.bottomLeft.set(posX, posY + viewHeight);                        //0 1
        textView.bottomRight.set(posX + viewWidth, posY + viewHeight);           //1 1

        // Set new bounds
        BoundsRect actualBounds = texts.get(selectedText).getBounds();
        actualBounds.setLeft(posX);
        actualBounds.setTop(posY);
        actualBounds.setRight(posX + viewWidth);
        actualBounds.setBottom(posY + viewHeight);

        // Update draw item
        DrawItem drawItem = texts.get(selectedText);
        drawItem.setTextView(textView);
        drawItem.setBounds(actualBounds);
    }

    /**
     * Only hides the views; lists, children and selections are unchanged.
     */
    public void hideAll() {
        for (int i = 0; i < images.size(); i++) {
            images.get(i).getImageView().setVisible(false);
        }
        for (int i = 0; i < texts.size(); i++) {
            texts.get(i).getTextView().setVisible(false);
        }
        for (int i = 0; i < stickers.size(); i++) {
            stickers.get(i).getStickerView().setVisible(false);
        }
    }

    /**
     * Marks only the entry at position as selected and copies its offset and size from
     * EditingFragment.imageItems at the same index, so later bounds and setPosition work on that
     * item. If position is out of range or its view is null, no image is selected and all others
     * are deselected. selectedText is cleared too, and the matrix is not re-read here; the next
     * ACTION_DOWN loads it from the view.
     */
    public void selectImage(int position) {
        selectedImage = -1;
        selectedText = -1;
        for (int i = 0; i < images.size(); i++) {
            DrawItem item = images.get(i);
            if (item.getImageView() != null) {
                if (i == position) {
                    selectedImage = i;
                    offsetX = EditingFragment.imageItems.get(selectedImage).getPositionX();
                    offsetY = EditingFragment.imageItems.get(selectedImage).getPositionY();
                    viewWidth = EditingFragment.imageItems.get(selectedImage).getWidth();
                    viewHeight = EditingFragment.imageItems.get(selectedImage).getHeight();
                    item.getImageView().setSelect(true);
                } else {
                    item.getImageView().setSelect(false);
                }
            }
        }
    }

    /**
     * Stickers get no matrix, no corner points and no touch listener; only size, position and
     * unpadded bounds are recorded. offsetX/offsetY keep their previous values.
     */
    public void addSticker(DrawLayer item) {
        stickerView = new StickerView(this.getContext());
        // The sticker view is built from the layer's bitmap rather than a child view of the item.
        stickerView.setup(item.toBitmap(), item.getWidth(), item.getHeight());
        this.addView(stickerView);
        viewWidth = item.getWidth();
        viewHeight = item.getHeight();

        // Sync position
        posX = item.getPositionX();
        posY = item.getPositionY();

        // Set new bounds
        BoundsRect actualBounds = new BoundsRect();
        actualBounds.setLeft(posX);
        actualBounds.setTop(posY);
        actualBounds.setRight(posX + viewWidth);
        actualBounds.setBottom(posY + viewHeight);

        // Add draw item
        DrawItem newDrawItem = new DrawItem();
        newDrawItem.setStickerView(stickerView);
        newDrawItem.setBounds(actualBounds);
        stickers.add(newDrawItem);

        // selectedSticker only tracks the newest sticker; no method here reads it for touch
        // handling.
        selectedSticker = stickers.size() - 1;
    }

    /**
     * addImage must run first, because syncSelectedImage relies on selectedImage pointing at the
     * new entry.
     */
    public void loadImage(ImageItem imageItem) {
        addImage(imageItem);
        syncSelectedImage();
    }

    public void loadText(TextItem item) {
        addText(item);
        syncSelectedText();
    }

    /**
     * position must be a valid index into images.
     */
    public void setImageVisible(boolean isVisible, int position) {
        images.get(position).getImageView().setVisible(isVisible);
    }

    /**
     * Only the three lists are emptied; child views and the selected indexes are left as they are.
     */
    public void clearAll() {
        images.clear();
        texts.clear();
        stickers.clear();
    }

    /**
     * Text counterpart of selectImage, reading offset and size from EditingFragment.textItems; it
     * also clears selectedImage.
     */
    public void selectText(int position) {
        selectedImage = -1;
        selectedText = -1;
        for (int i = 0; i < texts.size(); i++) {
            DrawItem item = texts.get(i);
            if (item.getTextView() != null) {
                if (i == position) {
                    selectedText = i;
                    offsetX = EditingFragment.textItems.get(selectedText).getPositionX();
                    offsetY = EditingFragment.textItems.get(selectedText).getPositionY();
                    viewWidth = EditingFragment.textItems.get(selectedText).getWidth();
                    viewHeight = EditingFragment.textItems.get(selectedText).getHeight();
                    item.getTextView().setSelect(true);
                } else {
                    item.getTextView().setSelect(false);
                }
            }
        }
    }

    /**
     * Updates the currently selected image from item and then rebuilds its corners and bounds; the
     * selection itself is not changed.
     */
    public void reloadImage(final ImageItem item) {
        updateImage(item);
        syncSelectedImage();
    }

    public void reloadText(final TextItem item) {
        updateText(item);
        syncSelectedText();
    }

    public void setTextVisible(boolean isVisible, int position) {
        texts.get(position).getTextView().setVisible(isVisible);
    }

    public void setStickerVisible(boolean isVisible, int position) {
        stickers.get(position).getStickerView().setVisible(isVisible);
    }

    /**
     * Entries after position shift down by one, while selectedImage is not changed by this method.
     * The listener is called without a null check, so setOnDrawViewListener must have been called
     * before any removal.
     */
    public void removeImage(int position) {
        if (images.get(position).getImageView() != null) {
            this.removeView(images.get(position).getImageView());
            images.remove(position);
            listener.onItemRemoved(position);
        }
    }

    /**
     * Same as removeImage for texts; the index passed to onItemRemoved is the text index.
     */
    public void removeText(int position) {
        if (texts.get(position).getTextView() != null) {
            this.removeView(texts.get(position).getTextView());
            texts.remove(position);
            listener.onItemRemoved(position);
        }
    }

    public void removeSticker(int position) {
        if (stickers.get(position).getStickerView() != null) {
            this.removeView(stickers.get(position).getStickerView());
            stickers.remove(position);
            listener.onItemRemoved(position);
        }
    }

    public void setOnDrawViewListener(OnDrawViewListener listener) {
        this.listener = listener;
    }

    /**
     * Handles ACTION_DOWN, ACTION_MOVE and ACTION_UP for the selected text (editMode 2) or image
     * (editMode 3); other actions and other modes change nothing. Always returns true, so the
     * touched view keeps receiving the rest of the gesture.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The int cast drops the fractional part; getX/getY are in the coordinates of the view
            // receiving the event.
            float currentX = (int) event.getX();
            float currentY = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Edit mode 2 handles texts, edit mode 3 handles images
                    if (EditingFragment.editMode == 2) {
                        // Initialize current touch
                        touchDown.set(currentX, currentY);

                        //Text handle
                        if (selectedText != -1 && texts.get(selectedText).getTextView() != null) {
                            // The view and its matrix are re-read on every down, and savedMatrix
                            // becomes the base that each move rebuilds from.
                            textView = texts.get(selectedText).getTextView();
                            matrix = texts.get(selectedText).getTextView().getMatrix();
                            savedMatrix.set(matrix);

                            // Assume user want to drag first
                            dragState = DRAG;

                            //Check double pressed one item
                            long thisTime = SystemClock.uptimeMillis();
                            // The new time is stored before the comparison. Trace: first tap,
                            // lastTime null, so tapCount = 1; a second tap 400 ms later gives
                            // delta < 1000, tapCount 2, so the count resets, the map clears and
                            // onItemDoubleTapped(selectedText) fires; a tap 1500 ms later restarts
                            // at 1. The check runs before the handle tests, so a double tap on a
                            // handle still fires.
                            Long lastTime = tapTimes.get(textView);
                            tapTimes.put(textView, thisTime);

                            if (lastTime == null) {
                                tapCount = 1;
                            } else {
                                long delta = thisTime - lastTime;
                                if (delta < 1000) {
                                    tapCount++;
                                    if (tapCount >= 2) {
                                        tapCount = 0;
                                        tapTimes.clear();
                                        listener.onItemDoubleTapped(selectedText);
                                    }
                                } else {
                                    tapCount = 1;
                                }
                            }

                            // Each handle is a 100x100 square centred on a corner. Example:
                            // bottom-right at (300,400) gives Rect(250,350,350,450); Rect.contains
                            // includes the left and top edges and excludes the right and bottom.
                            // The scale handle is tested first, so it wins where the two squares
                            // overlap on a small item.
                            int handleReach = 50;
                            // Check user really want to scale/rotate
                            Rect scaleHandleRect = new Rect((int) textView.bottomRight.x - handleReach, (int) textView.bottomRight.y - handleReach, (int) textView.bottomRight.x + handleReach, (int) textView.bottomRight.y + handleReach);
                            Rect deleteHandleRect = new Rect((int) textView.topLeft.x - handleReach, (int) textView.topLeft.y - handleReach, (int) textView.topLeft.x + handleReach, (int) textView.topLeft.y + handleReach);
                            if (scaleHandleRect.contains((int) currentX, (int) currentY)) {
                                // The midpoint of the diagonal is the centre of the transformed
                                // item. startDistance is measured to the corner, but startAngle
                                // uses the actual down point.
                                pivot = midpoint(textView.topLeft, textView.bottomRight);
                                // Define scaling base length
                                startDistance = distance(pivot, textView.bottomRight);
                                // Define rotation startPos
                                startAngle = angle(pivot, touchDown);
                                // Change drag state to scale view
                                dragState = SCALE;
                            } else if (deleteHandleRect.contains((int) currentX, (int) currentY)) {
                                // NONE makes the following moves and the up event skip this item;
                                // removeText also notifies the listener.
                                dragState = NONE;
                                removeText(selectedText);
                            }
                        }
                    } else if (EditingFragment.editMode == 3) {
                        // Initialize current touch
                        touchDown.set(currentX, currentY);

                        //Image handle
                        if (selectedImage != -1 && images.get(selectedImage).getImageView() != null) {
                            // Image counterpart of the text branch, with the same 50-pixel handles
                            // but no double-tap detection.
                            selectedImageView = images.get(selectedImage).getImageView();
                            matrix = images.get(selectedImage).getImageView().getMatrix();
                            savedMatrix.set(matrix);

                            // Assume user want to drag first
                            dragState = DRAG;

                            int handleReach = 50;
                            // Check user really want to scale/rotate
                            Rect scaleHandleRect = new Rect((int) selectedImageView.bottomRight.x - handleReach, (int) selectedImageView.bottomRight.y - handleReach, (int) selectedImageView.bottomRight.x + handleReach, (int) selectedImageView.bottomRight.y + handleReach);
                            Rect deleteHandleRect = new Rect((int) selectedImageView.topLeft.x - handleReach, (int) selectedImageView.topLeft.y - handleReach, (int) selectedImageView.topLeft.x + handleReach, (int) selectedImageView.topLeft.y + handleReach);
                            if (scaleHandleRect.contains((int) currentX, (int) currentY)) {
                                pivot = midpoint(selectedImageView.topLeft, selectedImageView.bottomRight);
                                // Define scaling base length
                                startDistance = distance(pivot, selectedImageView.bottomRight);
                                // Define rotation startPos
                                startAngle = angle(pivot, touchDown);
                                // Change drag state to scale view
                                dragState = SCALE;
                            } else if (deleteHandleRect.contains((int) currentX, (int) currentY)) {
                                // Deleting resets dragState so nothing is applied to the removed
                                // item by later moves.
                                dragState = NONE;
                                removeImage(selectedImage);
                            }
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (EditingFragment.editMode == 2) {
                        if (selectedText != -1) {
                            // Check if user want to drag the view
                            if (dragState == DRAG) {
                                // Drag is applied only while the finger stays at least 50 pixels
                                // from the left and right screen edges and 100 from the top and
                                // bottom; outside that band the last applied translation stays.
                                // Example: screenWidth 1080 allows x strictly between 50 and 1030.
                                if (currentX < MyApplication.screenWidth - 50 && currentX > 50 && currentY > 100 && currentY < MyApplication.screenHeight - 100) {
                                    // Reset matrix
                                    matrix.set(savedMatrix);
                                    // The delta is measured from the down point, not the previous
                                    // move, which is why matrix is first reset to savedMatrix.
                                    float dx = currentX - touchDown.x;
                                    float dy = currentY - touchDown.y;
                                    matrix.postTranslate(dx, dy);
                                }
                            } else if (dragState == SCALE) { // Check if user want to scale bottomRight
                                // Scaling waits until the finger is more than 10 pixels from the
                                // down point. Example: startDistance 100 and the finger now 150
                                // from pivot gives scale 1.5.
                                PointF current = new PointF(currentX, currentY);
                                // Get distance & angle
                                float movedDistance = distance(touchDown, current);
                                // angle() returns values in -180 to 180, so the difference can
                                // jump by 360 across that seam; a 360-degree jump gives the same
                                // rotation.
                                float angleChange = angle(pivot, current) - startAngle;

                                if (movedDistance > 10) {
                                    float scale = distance(pivot, current) / startDistance;
                                    // Reset matrix
                                    matrix.set(savedMatrix);
                                    matrix.postScale(scale, scale, pivot.x, pivot.y);
                                    matrix.postRotate(angleChange, pivot.x, pivot.y);
                                }
                            }

                            // Reported on every move, during drags too, and only when a listener
                            // is set.
                            if (listener != null) {
                                float[] values = new float[9];
                                matrix.getValues(values);
                                // For rotation t and scale s the matrix holds MSCALE_X = s*cos t
                                // and MSKEW_X = -s*sin t, so atan2 gives -t, and the next line
                                // maps it into 0 to 359. Example: t = 30 gives -30, then (30 +
                                // 360) % 360 = 30; t = -30 gives 330.
                                float rotation = Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
                                rotation = (-rotation + 360) % 360;
                                listener.setRotation(rotation);

                                float sx = values[Matrix.MSCALE_X];
                                float ky = values[Matrix.MSKEW_Y];
                                // Length of the first column, which is the uniform scale. Example:
                                // s = 2, t = 30 gives sx about 1.732, ky = 1, sqrt(3 + 1) = 2.
                                float scale = (float) Math.sqrt(sx * sx + ky * ky);
                                listener.setScale(scale);
                                Logger.log("FNDrawView", matrix.toString());
                            }
                        }

                        // Corners, bounds and the view's matrix are refreshed only during a drag
                        // or scale, even when the move changed nothing.
                        if (dragState != NONE && selectedText != -1 && texts.get(selectedText).getTextView() != null) {
                            textView = texts.get(selectedText).getTextView();
                            updateTextBounds(matrix, textView);
                        }
                    } else if (EditingFragment.editMode == 3) {
                        if (selectedImage != -1) {
                            // Check if user want to drag the view
                            if (dragState == DRAG) {
                                // Same edge band and absolute delta as in the text branch.
                                if (currentX < MyApplication.screenWidth - 50 && currentX > 50 && currentY > 100 && currentY < MyApplication.screenHeight - 100) {
                                    // Reset matrix
                                    matrix.set(savedMatrix);
                                    float dx = currentX - touchDown.x;
                                    float dy = currentY - touchDown.y;
                                    matrix.postTranslate(dx, dy);
                                }
                            } else if (dragState == SCALE) { // Check if user want to scale bottomRight
                                PointF current = new PointF(currentX, currentY);
                                // Get distance & angle
                                float movedDistance = distance(touchDown, current);
                                float angleChange = angle(pivot, current) - startAngle;

                                if (movedDistance > 10) {
                                    float scale = distance(pivot, current) / startDistance;
                                    // Reset matrix
                                    matrix.set(savedMatrix);
                                    // Scale then rotate, both about the pivot, on top of the saved
                                    // transform.
                                    matrix.postScale(scale, scale, pivot.x, pivot.y);
                                    matrix.postRotate(angleChange, pivot.x, pivot.y);
                                }
                            }

                            if (listener != null) {
                                float[] values = new float[9];
                                matrix.getValues(values);
                                float rotation = Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
                                rotation = (-rotation + 360) % 360;
                                listener.setRotation(rotation);

                                float sx = values[Matrix.MSCALE_X];
                                float ky = values[Matrix.MSKEW_Y];
                                float scale = (float) Math.sqrt(sx * sx + ky * ky);
                                listener.setScale(scale);
                            }
                        }

                        // Keeps the image's corners current, so the next ACTION_DOWN tests its
                        // handles at the transformed positions.
                        if (dragState != NONE && selectedImage != -1 && images.get(selectedImage).getImageView() != null) {
                            selectedImageView = images.get(selectedImage).getImageView();
                            updateImageBounds(matrix, selectedImageView);
                        }
                    }
                    break;
                }

                // Only a finished drag reports a position; scale and rotation were already
                // reported during the moves. dragState keeps its value until the next ACTION_DOWN.
                case MotionEvent.ACTION_UP: {
                    if (EditingFragment.editMode == 2) {
                        // Check if we've touched inside some item
                        if (dragState == DRAG && selectedText != -1) {
                            // The movement the matrix took since ACTION_DOWN (moves outside the
                            // edge band are not applied) is added to the offset stored at
                            // selection or load time.
                            float[] moved = new float[9];
                            float[] saved = new float[9];
                            matrix.getValues(moved);
                            savedMatrix.getValues(saved);
                            float dx = moved[Matrix.MTRANS_X] - saved[Matrix.MTRANS_X];
                            float dy = moved[Matrix.MTRANS_Y] - saved[Matrix.MTRANS_Y];
                            offsetX = offsetX + dx;
                            offsetY = offsetY + dy;
                            listener.setPosition(offsetX, offsetY);
                        }
                    } else if (EditingFragment.editMode == 3) {
                        // Check if we've touched inside some item
                        if (dragState == DRAG && selectedImage != -1) {
                            // Example: offsetX 100 and a drag that moved MTRANS_X from 100 to 160
                            // gives offsetX 160. The listener is called without a null check.
                            float[] moved = new float[9];
                            float[] saved = new float[9];
                            matrix.getValues(moved);
                            savedMatrix.getValues(saved);
                            float dx = moved[Matrix.MTRANS_X] - saved[Matrix.MTRANS_X];
                            float dy = moved[Matrix.MTRANS_Y] - saved[Matrix.MTRANS_Y];
                            offsetX = offsetX + dx;
                            offsetY = offsetY + dy;
                            listener.setPosition(offsetX, offsetY);
                        }
                    }
                    break;
                }

            }
            // Consuming every event keeps move and up events coming to this listener for the same
            // gesture.
            return true;
        }
    };

    /**
     * Projects the unscaled viewWidth by viewHeight rectangle through the matrix to get the four
     * transformed corners, stores them on the given view, then writes padded bounds and the matrix
     * to the entry at selectedText. The given view and selectedText must therefore refer to the
     * same item; every caller passes the selected one.
     */
    private void updateTextBounds(Matrix matrix, DrawTextView textView) {
        float[] values = new float[9];
        matrix.getValues(values);
        int imgWidth = viewWidth;                          //Image width
        int imgHeight = viewHeight;                          //Image height

        /** MATRIX IS READ FROM LEFT TOP VERTICE
         |(0,0) (1,0)|
         |(0,1) (1,1)|     vertices notation
         [ 0 1 2 ]
         [ 3 4 5 ]
         [ 6 7 8 ]
         */

        // Vertices
        float topLeftX = values[2];                        //(0,0)
        // Each corner (x,y) maps to (v0*x + v1*y + v2, v3*x + v4*y + v5); entries 6 to 8 are not
        // read, so a perspective matrix would not be projected correctly.
        float topLeftY = values[5];

        float topRightX = values[0] * imgWidth + values[2];     //(1,0)
        float topRightY = values[3] * imgWidth + values[5];

        float bottomLeftX = values[1] * imgHeight + values[2];    //(0,1)
        float bottomLeftY = values[4] * imgHeight + values[5];

        // Example: scale 2, no rotation, translation (60,180), size 80x40 gives top-left (60,180)
        // and bottom-right (60 + 160, 180 + 80) = (220,260).
        float bottomRightX = values[0] * imgWidth + values[1] * imgHeight + values[2];  //(1,1)
        float bottomRightY = values[3] * imgWidth + values[4] * imgHeight + values[5];

        // Set vertices
        textView.topLeft.set(topLeftX, topLeftY);
        textView.topRight.set(topRightX, topRightY);
        textView.bottomLeft.set(bottomLeftX, bottomLeftY);
        textView.bottomRight.set(bottomRightX, bottomRightY);

        // Set bounding rect points
        float minX = Math.min(topLeftX, Math.min(topRightX, Math.min(bottomLeftX, bottomRightX))) - 30;
        float maxX = Math.max(topLeftX, Math.max(topRightX, Math.max(bottomLeftX, bottomRightX))) + 30;
        float minY = Math.min(topLeftY, Math.min(topRightY, Math.min(bottomLeftY, bottomRightY))) - 30;
        float maxY = Math.max(topLeftY, Math.max(topRightY, Math.max(bottomLeftY, bottomRightY))) + 30;
        texts.get(selectedText).getBounds().setLeft(minX);
        texts.get(selectedText).getBounds().setTop(minY);
        texts.get(selectedText).getBounds().setRight(maxX);
        texts.get(selectedText).getBounds().setBottom(maxY);

        //Update item's new matrix
        texts.get(selectedText).getTextView().setMatrix(matrix);
    }

    /**
     * Image counterpart of updateTextBounds; corners go to the given view, while bounds and matrix
     * go to the entry at selectedImage.
     */
    private void updateImageBounds(Matrix matrix, DrawImageView imageView) {
        float[] values = new float[9];
        matrix.getValues(values);
        int imgWidth = viewWidth;                          //Image width
        int imgHeight = viewHeight;                          //Image height

        /** MATRIX IS READ FROM LEFT TOP VERTICE
         |(0,0) (1,0)|
         |(0,1) (1,1)|     vertices notation
         [ 0 1 2 ]
         [ 3 4 5 ]
         [ 6 7 8 ]
         */

        // Vertices
        float topLeftX = values[2];                        //(0,0)
        float topLeftY = values[5];

        // The same affine projection as for text, using columns 0 and 1 as the transformed x and y
        // axes.
        float topRightX = values[0] * imgWidth + values[2];     //(1,0)
        float topRightY = values[3] * imgWidth + values[5];

        float bottomLeftX = values[1] * imgHeight + values[2];    //(0,1)
        float bottomLeftY = values[4] * imgHeight + values[5];

        float bottomRightX = values[0] * imgWidth + values[1] * imgHeight + values[2];  //(1,1)
        float bottomRightY = values[3] * imgWidth + values[4] * imgHeight + values[5];

        // Set vertices
        imageView.topLeft.set(topLeftX, topLeftY);
        imageView.topRight.set(topRightX, topRightY);
        imageView.bottomLeft.set(bottomLeftX, bottomLeftY);
        imageView.bottomRight.set(bottomRightX, bottomRightY);

        // Set bounding rect points
        float minX = Math.min(topLeftX, Math.min(topRightX, Math.min(bottomLeftX, bottomRightX))) - 30;
        // Padding of 30 around the rotated corners, as for text.
        float maxX = Math.max(topLeftX, Math.max(topRightX, Math.max(bottomLeftX, bottomRightX))) + 30;
        float minY = Math.min(topLeftY, Math.min(topRightY, Math.min(bottomLeftY, bottomRightY))) - 30;
        float maxY = Math.max(topLeftY, Math.max(topRightY, Math.max(bottomLeftY, bottomRightY))) + 30;
        images.get(selectedImage).getBounds().setLeft(minX);
        images.get(selectedImage).getBounds().setTop(minY);
        images.get(selectedImage).getBounds().setRight(maxX);
        images.get(selectedImage).getBounds().setBottom(maxY);

        //Update item's new matrix
        images.get(selectedImage).getImageView().setMatrix(matrix);
    }

    /**
     * Calculate distance between two points in 2D matrix
     *
     * @param point1 PointF
     * @param point2 PointF
     * @return float
     */
    private float distance(PointF point1, PointF point2) {
        // Euclidean distance; the order of the points does not matter.
        float x = point1.x - point2.x;
        float y = point1.y - point2.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate Angle in degrees between two points in 2D matrix
     *
     * @param point1 PointF
     * @param point2 PointF
     * @return float
     */
    private float angle(PointF point1, PointF point2) {
        // The vector points from point2 to point1, and atan2 returns -180 to 180 degrees. Example:
        // angle((0,0),(10,0)) = atan2(0,-10) = 180. Only differences taken with the same first
        // point are used.
        double x = point1.x - point2.x;
        double y = point1.y - point2.y;
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Calculate middle point between two points
     *
     * @param point1 PointF
     * @param point2 PointF
     * @return PointF
     */
    private PointF midpoint(PointF point1, PointF point2) {
        // A new point is returned and the inputs are left unchanged.
        PointF point = new PointF();

        float x = point1.x + point2.x;
        float y = point1.y + point2.y;
        point.set(x / 2, y / 2);
        return point;
    }

    /**
     * Does nothing when no image is selected. Otherwise it reads the view's matrix, snapshots it
     * into savedMatrix and rebuilds corners and bounds with the current viewWidth/viewHeight.
     */
    private void syncSelectedImage() {
        if (selectedImage != -1) {
            matrix = images.get(selectedImage).getImageView().getMatrix();
            savedMatrix.set(matrix);
            updateImageBounds(matrix, images.get(selectedImage).getImageView());
        }
    }

    /**
     * Text counterpart of syncSelectedImage, also a no-op when selectedText is -1.
     */
    private void syncSelectedText() {
        if (selectedText != -1) {
            matrix = texts.get(selectedText).getTextView().getMatrix();
            savedMatrix.set(matrix);
            updateTextBounds(matrix, texts.get(selectedText).getTextView());
        }
    }

    /**
     * Acts on the text at selectedText, which must be a valid index. new Handler() binds to the
     * calling thread's Looper, so this must be called from a thread that has one, such as the main
     * thread.
     */
    public void setText(String text){
        if(texts.get(selectedText).getTextView()!=null){
            texts.get(selectedText).getTextView().setText(text);
            // The size is read 300 ms after the text change, not right away, and then corners and
            // bounds are rebuilt from it. selectedText is read again when the runnable runs, not
            // when it is posted; with no text selected by then there is nothing to rebuild.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (selectedText != -1) {
                        //Check textView bounds
                        viewWidth = texts.get(selectedText).getTextView().getTextViewWidth();
                        viewHeight = texts.get(selectedText).getTextView().getTextViewHeight();
                        syncSelectedText();
                    }
                }
            }, 300);
        }
    }

    /**
     * Only the colour changes; unlike setText and setTextTypeface, no delayed size re-read
     * follows.
     */
    public void setTextColor(int color){
        if(texts.get(selectedText).getTextView()!=null){
            texts.get(selectedText).getTextView().setTextColor(color);
        }
    }

    /**
     * Same flow as setText: the typeface is applied now, and the size is re-read and the corners
     * and bounds rebuilt 300 ms later if a text is still selected.
     */
    public void setTextTypeface(Typeface typeface){
        if(texts.get(selectedText).getTextView()!=null){
            texts.get(selectedText).getTextView().setTextTypeface(typeface);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (selectedText != -1) {
                        //Check textView bounds
                        viewWidth = texts.get(selectedText).getTextView().getTextViewWidth();
                        viewHeight = texts.get(selectedText).getTextView().getTextViewHeight();
                        syncSelectedText();
                    }
                }
            }, 300);
        }
    }
}
