package browser.fast.light.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a downloaded file in the app that views its type.
 */
public final class OpenFileUtils {

    private OpenFileUtils() {
    }

    /**
     * Starts a view intent of the MIME type for the file at path. From Android 7 the file goes out
     * as a content Uri of the app's FileProvider ("PACKAGE.fileprovider", res/xml/file_paths), with
     * read permission.
     */
    public static void openAndroidFile(Context context, String path, String mimeType) {
        File file = new File(path);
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
}
