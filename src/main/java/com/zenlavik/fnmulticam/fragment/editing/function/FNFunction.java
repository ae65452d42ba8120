/*
 * Builds and exposes the editing screen's bottom panel. It inflates ui_editing_function into
 * itself, caches the information and control child views, and fills four horizontal containers
 * with FunctionButtons made from parallel id, drawable and title arrays. The static
 * EditingFragment.editMode decides which row getButton reads from and which row setOnClickListener
 * wires, so listeners reach only the row of the mode current at that call. findInstance caches one
 * instance statically, and the cache is dropped when the view leaves the window. Getters hand the
 * cached inner views to callers.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment;
import com.zenlavik.fnmulticam.fragment.editing.view.ColorBarPreview;
import com.zenlavik.fnmulticam.fragment.editing.view.FNThicknessPreView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNTypefacePicker;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;

/**
 * Layout for display function, viewer control bar and information bar
 */
public class FNFunction extends RelativeLayout {

    /**
     * Shared cache filled by findInstance; onDetachedFromWindow resets it so the next lookup finds
     * a newly inflated view.
     */
    private static FNFunction instance = null;
    /**
     * Loop counter kept as a field and reused by initViews and setOnClickListener; its value
     * carries no meaning between calls.
     */
    private int index;
    /**
     * Last listener passed to setOnClickListener; the shown code applies it only during that call.
     */
    private View.OnClickListener clickListener;
    private RelativeLayout functionLl;
    private LinearLayout playerControlLl;
    private RelativeLayout informationControlLl;
    private ImageView imgPlayPause;
    private FNRangeSeekBar rangeSeekBar;
    private FNHeaderGridView gridview;
    private FNThicknessPreView thicknessPreview;
    private SeekBar thickness;
    private LinearLayout colorBarBorderLl;
    private ColorBarPreview colorBarPreview;
    private ColorBar colorBar;
    private FNTypefacePicker typefacePicker;
    private ImageView mask;
    private RelativeLayout controlLl;
    private LinearLayout controlHsPreviewLl;
    private LinearLayout controlHsEditingLl;
    private LinearLayout controlHsTextLl;
    private LinearLayout controlHsDrawLineLl;
    /**
     * Rows are built from parallel arrays: entry i of a row's ids, drawables and titles arrays
     * together make button i, so the three arrays of a row must stay the same length. These five
     * form the preview row, selected by editMode 0.
     */
    private int[] functionIds = new int[]{R.id.function_editing, R.id.function_text, R.id.function_image,
            R.id.function_draw_line, R.id.function_music};
    private int[] functionImgRes = new int[]{R.drawable.editing_btn_function_editing,
            R.drawable.editing_btn_function_text, R.drawable.editing_btn_function_image,
            R.drawable.editing_btn_function_draw_line, R.drawable.editing_btn_function_music};
    private int[] functionTitles = new int[]{R.string.fn_function_bar_editing_title, R.string.fn_function_bar_text_title, R.string.fn_function_bar_image_title, R.string
            .fn_function_bar_draw_line_title, R.string.fn_function_bar_music_title};
    /**
     * Mute row with a single button; initViews puts it in the editing container, and editMode 1
     * selects it.
     */
    private int[] muteIds = new int[]{R.id.function_mute};
    private int[] muteImgRes = new int[]{R.drawable.editing_mute};
    private int[] muteTitles = new int[]{R.string.fn_function_bar_editing_mute_title};
    /**
     * Text row, selected by editMode 2.
     */
    private int[] textIds = new int[]{R.id.function_text_color, R.id.function_text_typeface};
    private int[] textImgRes = new int[]{R.drawable.editing_btn_function_text_color, R.drawable.editing_btn_function_text_typeface};
    private int[] textTitles = new int[]{R.string.fn_function_bar_text_color_title, R.string.fn_function_bar_text_typeface_title};
    /**
     * Draw-line row, shared by editMode 4 and 5.
     */
    private int[] drawIds = new int[]{R.id.function_draw_line_paint, R.id.function_draw_line_eraser, R.id.function_draw_line_clear};
    private int[] drawImgRes = new int[]{R.drawable.editing_btn_function_draw_line_paint,
            R.drawable.editing_btn_function_draw_line_eraser,
            R.drawable.editing_btn_function_draw_line_clear};
    private int[] drawTitles = new int[]{R.string.fn_function_bar_draw_line_pen_title, R.string.fn_function_bar_draw_line_eraser_title, R.string
            .fn_function_bar_draw_line_clear_title};
    /**
     * Result of inflate with attachToRoot true, which is this view itself; every lookup runs
     * against it.
     */
    private View rootView;


    /**
     * Every constructor inflates the same layout into this view and then builds the rows, so the
     * buttons exist once construction ends, except in the layout editor, where initViews does
     * nothing.
     */
    public FNFunction(Context context) {
        super(context);
        LayoutInflater lif = LayoutInflater.from(context);
        rootView = lif.inflate(R.layout.ui_editing_function, this, true);
        initViews(rootView);
    }

    /**
     * Same inflation as the single-argument constructor; attrs only reach the RelativeLayout
     * superclass.
     */
    public FNFunction(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater lif = LayoutInflater.from(context);
        rootView = lif.inflate(R.layout.ui_editing_function, this, true);
        initViews(rootView);
    }

    public FNFunction(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater lif = LayoutInflater.from(context);
        rootView = lif.inflate(R.layout.ui_editing_function, this, true);
        initViews(rootView);
    }

    /**
     * On first use, looks up the view with id edit_function under the given root. Afterwards it
     * returns that same object whatever root is passed, until detaching clears it. The class lock
     * keeps two threads from both doing the lookup; the cast assumes that id belongs to an
     * FNFunction.
     */
    public static FNFunction findInstance(View rootView) {
        synchronized (FNFunction.class) {
            if (instance == null) {
                instance = (FNFunction) rootView.findViewById(R.id.edit_function);
            }
        }
        return instance;
    }

    // Returns the i-th button of the bar that belongs to the current edit mode
    public FunctionButton getButton(int i) {
        // Edit modes 0, 1, 2 and 4-5 map to the preview, mute, text and draw-line arrays. Any other
        // mode returns null. i must be below the length of that mode's array.
        if (EditingFragment.editMode == 0) {
            // The ids are the ones initViews set on the buttons, so findViewById reaches them in
            // any row, not only a visible one.
            return (FunctionButton) rootView.findViewById(functionIds[i]);
        } else if (EditingFragment.editMode == 1) {
            return (FunctionButton) rootView.findViewById(muteIds[i]);
        } else if (EditingFragment.editMode == 2) {
            return (FunctionButton) rootView.findViewById(textIds[i]);
        } else if (EditingFragment.editMode == 4 || EditingFragment.editMode == 5) {
            return (FunctionButton) rootView.findViewById(drawIds[i]);
        }
        return null;
    }

    /**
     * Finds any view by id in the whole inflated tree, not limited to the current mode's row; the
     * cast assumes that id is a FunctionButton.
     */
    public FunctionButton findButton(int id) {
        return (FunctionButton) rootView.findViewById(id);
    }

    /**
     * Skipped in the layout editor, which leaves every field null. Otherwise it caches the child
     * views, then creates each button, gives it its id, image and localized title, and appends it
     * in array order, so child order matches the arrays.
     */
    public void initViews(View rootView) {
        if (!isInEditMode()) {
            functionLl = (RelativeLayout) rootView.findViewById(R.id.function_ll);
            playerControlLl = (LinearLayout) rootView.findViewById(R.id.function_information_player_control_ll);
            informationControlLl = (RelativeLayout) rootView.findViewById(R.id.function_information_control_ll);
            imgPlayPause = (ImageView) rootView.findViewById(R.id.function_information_img_play_pause);
            rangeSeekBar = (FNRangeSeekBar) rootView.findViewById(R.id.function_information_range_seek_bar);
            gridview = (FNHeaderGridView) rootView.findViewById(R.id.function_information_gridview);
            thicknessPreview = (FNThicknessPreView) rootView.findViewById(R.id.function_information_thickness_preview);
            thickness = (SeekBar) rootView.findViewById(R.id.function_information_thickness);
            colorBarBorderLl = (LinearLayout) rootView.findViewById(R.id.function_information_color_bar_border_ll);
            colorBarPreview = (ColorBarPreview) rootView.findViewById(R.id.function_information_color_bar_preview);
            colorBar = (ColorBar) rootView.findViewById(R.id.function_information_color_bar);
            typefacePicker = (FNTypefacePicker) rootView.findViewById(R.id.function_information_typeface_picker);
            mask = (ImageView) rootView.findViewById(R.id.function_information_mask);
            controlLl = (RelativeLayout) rootView.findViewById(R.id.function_control_ll);
            controlHsPreviewLl = (LinearLayout) rootView.findViewById(R.id.function_control_hs_preview_ll);
            controlHsEditingLl = (LinearLayout) rootView.findViewById(R.id.function_control_hs_editing_ll);
            controlHsTextLl = (LinearLayout) rootView.findViewById(R.id.function_control_hs_text_ll);
            controlHsDrawLineLl = (LinearLayout) rootView.findViewById(R.id.function_control_hs_draw_line_ll);
            // Preview row: the function arrays go into the preview container.
            for (index = 0; index < functionIds.length; index++) {
                FunctionButton button = new FunctionButton(getContext());
                button.setId(functionIds[index]);
                button.setImgRes(functionImgRes[index]);
                button.setTxt(getContext().getString(functionTitles[index]));
                controlHsPreviewLl.addView(button);
            }
            // The mute button goes into the editing container, not a container of its own.
            for (index = 0; index < muteIds.length; index++) {
                FunctionButton button = new FunctionButton(getContext());
                button.setId(muteIds[index]);
                button.setImgRes(muteImgRes[index]);
                button.setTxt(getContext().getString(muteTitles[index]));
                controlHsEditingLl.addView(button);
            }
            for (index = 0; index < textIds.length; index++) {
                FunctionButton button = new FunctionButton(getContext());
                button.setId(textIds[index]);
                button.setImgRes(textImgRes[index]);
                button.setTxt(getContext().getString(textTitles[index]));
                controlHsTextLl.addView(button);
            }
            for (index = 0; index < drawIds.length; index++) {
                FunctionButton button = new FunctionButton(getContext());
                button.setId(drawIds[index]);
                button.setImgRes(drawImgRes[index]);
                button.setTxt(getContext().getString(drawTitles[index]));
                controlHsDrawLineLl.addView(button);
            }
        }
    }

    /**
     * Getters return the views cached by initViews; they are null in the layout editor.
     */
    public LinearLayout getFunctionControlHsDrawLineLl() {
        return controlHsDrawLineLl;
    }

    public LinearLayout getFunctionControlHsEditingLl() {
        return controlHsEditingLl;
    }

    public LinearLayout getFunctionControlHsPreviewLl() {
        return controlHsPreviewLl;
    }

    public LinearLayout getFunctionControlHsTextLl() {
        return controlHsTextLl;
    }

    public RelativeLayout getFunctionControlLl() {
        return controlLl;
    }

    public ColorBar getFunctionInformationColorBar() {
        return colorBar;
    }

    public LinearLayout getFunctionInformationColorBarBorderLl() {
        return colorBarBorderLl;
    }

    public ColorBarPreview getFunctionInformationColorBarPreview() {
        return colorBarPreview;
    }

    public RelativeLayout getFunctionInformationControlLl() {
        return informationControlLl;
    }

    public FNHeaderGridView getFunctionInformationGridview() {
        return gridview;
    }

    public ImageView getFunctionInformationImgPlayPause() {
        return imgPlayPause;
    }

    public ImageView getFunctionInformationMask() {
        return mask;
    }

    public LinearLayout getFunctionInformationPlayerControlLl() {
        return playerControlLl;
    }

    public FNRangeSeekBar getFunctionInformationRangeSeekBar() {
        return rangeSeekBar;
    }

    public SeekBar getFunctionInformationThickness() {
        return thickness;
    }

    public FNThicknessPreView getFunctionInformationThicknessPreview() {
        return thicknessPreview;
    }

    public FNTypefacePicker getFunctionInformationTypefacePicker() {
        return typefacePicker;
    }

    public RelativeLayout getFunctionLl() {
        return functionLl;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the static cache here stops findInstance from returning a view that is no
        // longer attached, and releases the static reference to it.
        super.onDetachedFromWindow();
        instance = null;
    }

    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        if (EditingFragment.editMode == 0) {
            for (index = 0; index < functionIds.length; index++) {
                // getButton reads the same editMode, so index stays within the row chosen here.
                getButton(index).setOnClickListener(this.clickListener);
            }
        } else if (EditingFragment.editMode == 1) {
            for (index = 0; index < muteIds.length; index++) {
                getButton(index).setOnClickListener(this.clickListener);
            }
        } else if (EditingFragment.editMode == 2) {
            for (index = 0; index < textIds.length; index++) {
                getButton(index).setOnClickListener(this.clickListener);
            }
        } else if (EditingFragment.editMode == 4 || EditingFragment.editMode == 5) {
            for (index = 0; index < drawIds.length; index++) {
                getButton(index).setOnClickListener(this.clickListener);
            }
        }
    }
}
