/*
 * Resolves a picked Uri to a local file path and pulls chat data from the server into local
 * models. getFileFromUri maps document-provider, content and file Uris to a filesystem path,
 * looking up the provider's DATA column through queryDataPath and passing the result through
 * getFileFromPath for an optional read check. Each load or sync method posts a form and, when the
 * success flag is true, hands the data array to ChatMessages, ChatGroups or ChatUsers before
 * calling onSuccess. A false flag also ends in onSuccess; only a transport exception yields
 * onFailure.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import support.common.callback.notifier.CallbackNotifier;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;

import okhttp3.FormBody;

public class ChatManager {

  /**
   * Adds nothing to CompletionCallback. CreateChatMessageHandler casts its instance to
   * SendLocalMessageCallback, so any implementation passed there must be that class.
   */
  public interface CreateMessageCallback extends AppManager.CompletionCallback {
  }

  /**
   * Returns the absolute File for path, or null in three cases: path is null, requireRead is set
   * and the file still cannot be read after setReadable(true), or any exception is thrown.
   * Existence is checked only indirectly, through canRead, so a missing file passes when
   * requireRead is false.
   */
  public static File getFileFromPath(String path, boolean requireRead) {
    if (path != null) {
      try {
        File file = new File(path);
        if (requireRead) {
          file.setReadable(true);
          if (!file.canRead()) {
            return null;
          }
        }
        return file.getAbsoluteFile();
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Returns a two-element array of absolute path and file name, or null when the Uri is null or
   * cannot be resolved. Non-document Uris are chosen by scheme: content goes through
   * queryDataPath, file through its own path, and any other scheme stays unresolved.
   */
  public static String[] getFileFromUri(Context context, Uri uri, boolean requireRead) {
    File path = null;
    if (uri!=null) {
      if (!DocumentsContract.isDocumentUri(context, uri)) {
        // If the uri is not from Document Provider
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
          // From a content provider
          path = getFileFromPath(queryDataPath(context, uri), requireRead);
        } else if ("file".equals(scheme)) {
          // Plain file uri
          String _path = uri.getPath();
          path = getFileFromPath(_path, requireRead);
        }
      } else {
        String uriAuth = uri.getAuthority();
        System.out.println("uri type: " + uriAuth);
        if ("com.android.externalstorage.documents".equals(uriAuth)) {
          String[] split = DocumentsContract.getDocumentId(uri).split(":");
          String type = split[0];
          // For an id such as "primary:Download/a.pdf" the type is primary, and the path becomes
          // the external storage directory plus "/Download/a.pdf". Any other volume, say
          // "ABCD-1234:a.pdf", becomes "/storage/ABCD-1234/a.pdf".
          if ("primary".equals(type)) {
            // primary external storage
            path = getFileFromPath(Environment.getExternalStorageDirectory().getAbsolutePath().concat("/").concat(split[1]), requireRead);
          } else {
            path = getFileFromPath("/storage/".concat(type).concat("/").concat(split[1]), requireRead);
          }
        } else if ("com.android.providers.downloads.documents".equals(uriAuth)) {
          String id = DocumentsContract.getDocumentId(uri);
          // Download document ids are parsed as numbers, so a non-numeric id leaves the path
          // unresolved.
          try {
            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
            path = getFileFromPath(queryDataPath(context, contentUri), requireRead);
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        } else if ("com.android.providers.media.documents".equals(uriAuth)) {
          // Media ids look like "image:42". The prefix picks the Images, Video or Audio table, 42
          // is appended as the row id, and the DATA column of that row supplies the path. Any
          // other prefix leaves path null.
          String[] split = DocumentsContract.getDocumentId(uri).split(":");
          String type = split[0];
          Uri contentUri;
          if ("image".equals(type)) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            path = getFileFromPath(queryDataPath(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1]))), requireRead);
          } else if ("video".equals(type)) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            path = getFileFromPath(queryDataPath(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1]))), requireRead);
          } else if ("audio".equals(type)) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            path = getFileFromPath(queryDataPath(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1]))), requireRead);
          }
        }
      }
    }
    return path!=null?new String[]{path.getAbsolutePath(), path.getName()}:null;
  }

  /**
   * Reads the DATA column of the first row the resolver returns for uri. A null or empty cursor,
   * or any exception from the query, gives null, and the cursor is closed in finally on every
   * path.
   */
  public static String queryDataPath(Context context, Uri uri) {
    String data = null;
    String[] projection = {MediaStore.Images.Media.DATA};
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(uri, projection, null, null, null);
      if (cursor != null && cursor.moveToFirst()){
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        data = cursor.getString(column_index);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor!=null)
        cursor.close();
    }
    return data;
  }

  /**
   * Posts userID, groupID and ChatMessages' last update time. A true success flag stores the
   * returned array, and onSuccess follows either way.
   */
  public static void loadChatMessages(int userID, int groupID, final AppManager.CompletionCallback callback) {
    FormBody.Builder builder = new FormBody.Builder();
    builder.add("userID", Integer.toString(userID));
    builder.add("groupID", Integer.toString(groupID));
    builder.add("lastUpdateTime", ChatMessages.getLastUpdateTime());

    // Read once at call time, so replies are stored against whichever user was default when the
    // request was made, not when it answered.
    final AppUser user = AppUser.getDefaultUser();

    APIHttpClient.post("/api/getChatMessages", builder.build(), new APIHttpClient.FutureCallback() {
      @Override
      public void onGetData(int requestCode, Object object) {
        JsonObject result = (JsonObject) object;
        if (result.get("success").getAsBoolean()) {
          ChatMessages.handleJSONArray(user, result.get("data").getAsJsonArray());
        }
        callback.onSuccess();
      }

      @Override
      public void onException(int requestCode, Exception e) {
        e.printStackTrace();
        callback.onFailure();
      }
    });
  }

  /**
   * Fetches the chat users (names, pictures, admin flags) the user can meet in chat and stores
   * them; like the group load, a server-side failure still reports onSuccess.
   */
  public static void loadChatInfo(int userID, final AppManager.CompletionCallback callback) {
    FormBody.Builder builder = new FormBody.Builder();
    builder.add("userID", Integer.toString(userID));
    APIHttpClient.post("/api/getChatUsers", builder.build(), new ChatUsersHandler(callback));
  }

  /**
   * Follows the pattern of loadChatMessages. The body is built by CallbackNotifier.addIntField
   * from userID and the field name "userID", and the returned array goes to ChatGroups.
   */
  public static void loadChatGroups(int userID, final AppManager.CompletionCallback callback) {
    APIHttpClient.post("/api/getChatGroups", CallbackNotifier.addIntField(userID, new FormBody.Builder(), "userID"), new APIHttpClient.FutureCallback() {
      @Override
      public void onException(int i, Exception e) {
        e.printStackTrace();
        callback.onFailure();
      }

      @Override
      public void onGetData(int i, Object o) {
        JsonObject result = (JsonObject) o;
        if (result.get("success").getAsBoolean()) {
          ChatGroups.handleJSONArray(result.get("data").getAsJsonArray());
        }
        callback.onSuccess();
      }
    });
  }

  /**
   * Uses the same endpoint as loadChatMessages but sends no groupID field. After any reply,
   * whatever its success flag, LocalChatMessages.resetAllPending runs before onSuccess. After a
   * transport exception it does not run.
   */
  public static void syncChatMessages(int userID , final AppManager.CompletionCallback callback) {
    FormBody.Builder builder = new FormBody.Builder();
    builder.add("userID", Integer.toString(userID));
    builder.add("lastUpdateTime", ChatMessages.getLastUpdateTime());
    final AppUser user = AppUser.getDefaultUser();

    APIHttpClient.post("/api/getChatMessages", builder.build(), new APIHttpClient.FutureCallback() {
      @Override
      public void onGetData(int requestCode, Object object) {
        JsonObject result = (JsonObject) object;
        if (result.get("success").getAsBoolean()) {
          ChatMessages.handleJSONArray(user, result.get("data").getAsJsonArray());
        }
        LocalChatMessages.resetAllPending();
        callback.onSuccess();
      }

      @Override
      public void onException(int requestCode, Exception e) {
        e.printStackTrace();
        callback.onFailure();
      }
    });
  }
}
