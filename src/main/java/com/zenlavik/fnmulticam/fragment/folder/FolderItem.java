/*
 * Holds one row of a folder page in one of three shapes chosen by the constructor: a file row, a
 * day header, or an extension row. The flags isHeader and isExtension tell them apart and say
 * which of the other fields are set.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import com.zenlavik.fnmulticam.media.CameraSettings;

/**
 * One row of a folder page: a file or folder, a day header, or an extension row such as the
 * "Record" entry of the music page.
 * <p>
 * isHeader is true for every row that is not a file, so code that reads {@link #file} after
 * checking !isHeader never meets an extension row, which has no file.
 */
public class FolderItem {
    public boolean isHeader;
    /**
     * Separates an extension row from a day header, since both have isHeader set.
     */
    public boolean isExtension;
    /**
     * Set only by the extension-row constructor; null on file rows and day headers.
     */
    public FolderFragment.ExtensionType extensionType;
    /** The file or folder of this row; null for headers and extension rows. */
    public CameraSettings file;
    /** The day ("yyyy-MM-dd") of a header, or the title of an extension row. */
    public String title;
    /** The icon of an extension row. */
    public int iconRes;

    public FolderItem(CameraSettings file) {
        this.file = file;
        this.isHeader = false;
        this.isExtension = false;
    }

    public FolderItem(String dateHeader) {
        this.title = dateHeader;
        this.isHeader = true;
        this.isExtension = false;
    }

    public FolderItem(FolderFragment.ExtensionType extensionType, String title, int iconRes) {
        this.extensionType = extensionType;
        this.title = title;
        this.iconRes = iconRes;
        this.isHeader = true;
        this.isExtension = true;
    }
}
