/*
 * Lists the picture files in MyApplication.editingFolderPath and shows them as a grid of decoded
 * previews, each a third of the grid's width tall. On a tap it builds an ImageItem, adds it to
 * EditingFragment's static lists and shows the editor again. Title and duration travel in the
 * fragment arguments, so they are still there if the system recreates the screen.
 */
package com.zenlavik.fnmulticam.fragment.editing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import editor.library_fneditor.ImageItem;

/**
 * Picks a picture from the editing folder as an image overlay (the add tile of the editor's image
 * mode). The picked picture becomes an ImageItem over the given duration, joins the project
 * selected, as addMediaItems does in image mode, and the editor opens again.
 */
public class ImagePickerFragment extends BaseFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DURATION = "duration";

    /**
     * duration is the length in milliseconds the image is shown, from 0.
     */
    public static void launch(boolean addToBackStack, String title, int duration) {
        ImagePickerFragment fragment = new ImagePickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_DURATION, duration);
        fragment.setArguments(args);
        FragmentSwitcher.show(fragment, addToBackStack);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActionBar().setTitle(getArguments().getString(ARG_TITLE), null);
        getActionBar().showBackButton();
        getActionBar().show();
        View v = inflater.inflate(R.layout.editing_image_picker, container, false);
        ((TextView) v.findViewById(R.id.editing_image_picker_title)).setText(getArguments().getString(ARG_TITLE));

        // The folder is read once, when the view is built, so pictures added later appear only the
        // next time the screen opens. The click handler indexes this same list, so grid positions
        // and files stay in step.
        final ArrayList<File> pictures = listPictures(MyApplication.editingFolderPath);
        // An empty, missing or unreadable folder gives an empty list and shows the empty notice.
        v.findViewById(R.id.editing_image_picker_empty).setVisibility(pictures.isEmpty() ? View.VISIBLE : View.GONE);
        GridView grid = (GridView) v.findViewById(R.id.editing_image_picker_grid);
        grid.setAdapter(new PictureAdapter(getActivity(), pictures));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(pictures.get(position));
            }
        });
        return v;
    }

    private void pick(File picture) {
        // The image goes into both imageItems and allItems, and selectedIndex then counts within
        // imageItems. For example, with two images already there the new one is index 2.
        ImageItem image = new ImageItem(picture.getPath(), 0, getArguments().getInt(ARG_DURATION), 200, 200);
        EditingFragment.imageItems.add(image);
        EditingFragment.allItems.add(image);
        EditingFragment.selectedIndex = EditingFragment.imageItems.size() - 1;
        // Shown without back stack, the editor takes this screen's place.
        EditingFragment.launch(false);
    }

    @Override
    public void onBackPressed() {
        EditingFragment.launch(false);
    }

    /**
     * Picture files directly in the folder, by name.
     */
    private static ArrayList<File> listPictures(String folder) {
        ArrayList<File> pictures = new ArrayList<>();
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files != null) {
            // Files are ordered by path, so names sort as plain strings: "IMG10.jpg" comes before
            // "IMG2.jpg".
            Arrays.sort(files);
            for (File file : files) {
                // Lower-cased with a fixed locale, so "PHOTO.JPG" matches ".jpg" the same way in
                // every device language. Subfolders fail isFile and are skipped.
                String name = file.getName().toLowerCase(Locale.US);
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                        || name.endsWith(".bmp") || name.endsWith(".webp"))) {
                    pictures.add(file);
                }
            }
        }
        return pictures;
    }

    /**
     * Square, downsampled previews of the pictures.
     */
    private static class PictureAdapter extends ArrayAdapter<File> {

        PictureAdapter(Context context, ArrayList<File> pictures) {
            // Resource 0 is never inflated, because getView builds its own ImageView.
            super(context, 0, pictures);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled ImageView is reused, and its size and bitmap are set again.
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            // A third of the grid's width, or 300 px before the grid is laid out. For example, a
            // grid 900 px wide gives 300 px tiles.
            int side = parent.getWidth() > 0 ? parent.getWidth() / 3 : 300;
            view.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, side));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(decode(getItem(position).getPath(), side));
            return view;
        }

        private static Bitmap decode(String path, int side) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only pass reads the picture's size without loading its pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // The sample doubles while the next step keeps both sides at or above side. Example: a
            // 4000 x 3000 picture with side 300 goes through 2, 4 and 8, then stops because 4000 /
            // 16 = 250 < 300, so it decodes at 500 x 375. A file that cannot be read leaves sample
            // at 1, and the final decode gives null, which shows an empty tile.
            while (options.outWidth / (sample * 2) >= side && options.outHeight / (sample * 2) >= side) {
                sample *= 2;
            }
            // Fresh options, so the second pass decodes pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        }
    }
}
