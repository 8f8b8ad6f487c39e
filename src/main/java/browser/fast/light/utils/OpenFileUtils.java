package browser.fast.light.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a downloaded file in the app that views its type.
 */
public final class OpenFileUtils {

    private OpenFileUtils() {
    }

    /**
     * Starts a view intent for the file at path. An empty mimeType is taken from the file
     * extension (an apk goes to the installer). From Android 7 the file goes out as a content Uri of
     * the app's FileProvider ("PACKAGE.fileprovider", res/xml/file_paths), with read permission.
     */
    public static void openAndroidFile(Context context, String path, String mimeType) {
        File file = new File(path);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = getMimeType(file.getName());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, mimeType);
        context.startActivity(intent);
    }

    /**
     * The MIME type of a file name's extension, or any type when it is unknown.
     */
    private static String getMimeType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        if (extension.equals("apk")) {
            return "application/vnd.android.package-archive";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "*/*";
    }
}
