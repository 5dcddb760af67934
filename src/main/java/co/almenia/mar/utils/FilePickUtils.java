package co.almenia.mar.utils;

import android.support.annotation.NonNull;

import co.almenia.mar.R;

import java.io.File;

/**
 * Constants and checks for picked files, photo or Doc
 */

public class FilePickUtils {

    /**
     * Two distinct codes so a result handler can tell a photo pick from a document pick.
     */
    public static final int FILE_PHOTO = 1234;
    public static final int FILE_DOC = 4321;

    public final static String PDF = ".pdf";
    public final static String XLS = ".xls";
    public final static String XLSX = ".xlsx";
    public final static String PPT = ".ppt";
    public final static String TXT = ".txt";
    public final static String PPTX = ".pptx";
    public final static String DOC = ".doc";
    public final static String DOCX = ".docx";

    private final static String JPEG = ".jpeg";
    private final static String JPG = ".jpg";
    private final static String PNG = ".png";

    public static final String CLOUDINARY_UPLOAD_STRING = "upload/";
    /**
     * Cloudinary transformation segment: 200x200 size with a blur effect. It ends with a slash so
     * it can follow CLOUDINARY_UPLOAD_STRING in a delivery URL.
     */
    public static final String IMAGE_BLUR_200_200 = "w_200,h_200,e_blur:500/";

    /**
     * Return Extension of the passed File
     *
     * @param file File to be checked For Extension
     * @return String having the extension
     */
    private String getExtension(@NonNull File file) {
        String file_path = file.getPath();
        // The extension keeps its dot, for example "notes.final.pdf" gives ".pdf"; a path with no
        // dot returns null.
        int i = file_path.lastIndexOf(".");
        if (i < 0) {
            return null;
        } else {
            return file_path.substring(i);
        }
    }

    /**
     * Returns the {@link Boolean} value of the check on the supplied param
     *
     * @param extension Extension of Selected file to be checked
     * @return result if the selected file is a valid file or not
     */
    private boolean isValidExtension(String extension) {
        // Expects a non-null extension; getExtension can return null.
        if (extension.equalsIgnoreCase(PDF)
                || extension.equalsIgnoreCase(DOC)
                || extension.equalsIgnoreCase(DOCX)
                || extension.equalsIgnoreCase(PPT)
                || extension.equalsIgnoreCase(PPTX)
                || extension.equalsIgnoreCase(XLS)
                || extension.equalsIgnoreCase(XLSX)
                || extension.equalsIgnoreCase(TXT)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the {@link Boolean} value of the check if the file Extension is doc or not
     * Doc Includes : {@link #PDF}, {@link #DOC}, {@link #DOCX}, {@link #PPT},
     * {@link #PPTX}, {@link #XLS}, {@link #XLSX}, {@link #TXT}
     *
     * @param extension extension of the file to be checked
     * @return result boolean
     */
    public static boolean isDoc(String extension) {
        // The comparison ignores case, so ".PDF" and ".pdf" both count as documents. Images are
        // never in this set.
        return extension.equalsIgnoreCase(DOC) || extension.equalsIgnoreCase(DOCX)
                || extension.equalsIgnoreCase(PPT)
                || extension.equalsIgnoreCase(PPTX) || extension.equalsIgnoreCase(XLS) ||
                extension.equalsIgnoreCase(XLSX) || extension.equalsIgnoreCase(PDF)
                || extension.equalsIgnoreCase(TXT);
    }

    /**
     * Returns the {@link Boolean} value of the check if the file Extension is Image or not
     * Image Extension Includes : {@link #JPG},{@link #PNG}, {@link #JPEG}
     *
     * @param extension extension of the file to be checked
     * @return result boolean
     */
    public static boolean isImage(String extension) {
        return extension.equalsIgnoreCase(JPG) || extension.equalsIgnoreCase(JPEG)
                || extension.equalsIgnoreCase(PNG);
    }


    /**
     * Return the drawable Asset String for the given file Extension
     *
     * @param fileFormat file Extension to be checked
     * @return drawable Asset String for the file type icon
     * @see #PDF,#DOC,#DOCX,#PPT,#PPTX
     */
    public static String getAssetString(String fileFormat) {

        String url;

        // Unlike isDoc, a switch on strings is case-sensitive, so ".PDF" falls through to the
        // default icon. A null fileFormat throws NullPointerException.
        switch (fileFormat) {
            case PDF:
                url = "drawable://" + R.drawable.ic_pdf;
                break;
            case DOC:
                url = "drawable://" + R.drawable.ic_doc;
                break;
            case DOCX:
                url = "drawable://" + R.drawable.ic_doc;
                break;
            case PPT:
                url = "drawable://" + R.drawable.ic_ppt;
                break;
            case PPTX:
                url = "drawable://" + R.drawable.ic_ppt;
                break;
            case XLS:
                url = "drawable://" + R.drawable.ic_xls;
                break;
            case XLSX:
                url = "drawable://" + R.drawable.ic_xls;
                break;
            case TXT:
                url = "drawable://" + R.drawable.ic_txt;
                break;
            // Any unmatched extension, including images, gets the text icon.
            default:
                url = "drawable://" + R.drawable.ic_txt;

        }
        return url;
    }

    /**
     * Returns the {@link Boolean} value of the check for the selected file size is in
     * acceptable range for upload or Not
     *
     * @param file {@link File} file to be checked if can be uploaded or Not
     * @return Boolean result if the file can be uploaded or not
     */
    public static boolean isFileValidForAlmeniaUpload(File file) {
        long file_size = file.length();
        // Integer division truncates to whole KB, so the accepted range is 2 KB to 9999 KB. For
        // example, 2047 bytes gives 1 and is rejected, 2048 bytes gives 2 and is accepted, and
        // 10,240,000 bytes gives 10000 and is rejected.
        file_size = file_size / 1024;
        return file_size > 1 && file_size < 10000;
    }
}
