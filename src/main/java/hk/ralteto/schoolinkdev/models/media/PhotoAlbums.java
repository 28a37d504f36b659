/*
 * Describes one photo album, parsed from server JSON and carried in an Android Bundle. toBundle
 * and fromBundle use the same keys, so an album survives the round trip.
 */
package hk.ralteto.schoolinkdev.models.media;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoAlbums {

	public int albumID;

	public String albumName;

	public String description;

	public String coverImage;

	public Boolean allowDownload;

	public String getAlbumName() {
		// Example: "A\nB" splits into two lines; A is passed as English and B as both Chinese
		// variants. A one-line name is returned unchanged, and lines past the second are ignored.
		String[] titleArray = albumName.split("\\r?\\n");

		if (titleArray.length > 1) {
			return LanguageHelper.getLocalizedText(titleArray[0], titleArray[1], titleArray[1]);
		}

		return albumName;
	}

	public static List<PhotoAlbums> handlJsonArray(JsonArray jsonArray) {

		List<PhotoAlbums> listData = new ArrayList<PhotoAlbums>();
		for (int i = 0; i < jsonArray.size(); i++) {

			JsonObject json = jsonArray.get(i).getAsJsonObject();

			PhotoAlbums photoAlbums = new PhotoAlbums();
			// albumID and albumName are read directly and must be present; the other fields go
			// through APIHelper.
			photoAlbums.albumID = json.get("albumID").getAsInt();
			photoAlbums.albumName = json.get("albumName").getAsString();
			photoAlbums.description = APIHelper.getStringValue(json.get("description"));
			// The server names this key albumImage, while the field and the Bundle key are
			// coverImage.
			photoAlbums.coverImage = APIHelper.getStringValue(json.get("albumImage"));
			// The value is true only when it reads as 1; any other number gives false.
			photoAlbums.allowDownload = APIHelper.getIntValue(json.get("allowDownload")) == 1;

			listData.add(photoAlbums);
		}
		return listData;
	}

	public static PhotoAlbums fromBundle(Bundle bundle) {

		PhotoAlbums album = new PhotoAlbums();
		album.albumID = bundle.getInt("albumID");
		album.albumName = bundle.getString("albumName");
		album.description = bundle.getString("description");
		// Read under the same "coverImage" key that toBundle writes.
		album.coverImage = bundle.getString("coverImage");
		album.allowDownload = bundle.getBoolean("allowDownload");

		return album;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("albumID", albumID);
		bundle.putString("albumName", albumName);
		bundle.putString("description", description);
		bundle.putString("coverImage", coverImage);
		bundle.putBoolean("allowDownload", allowDownload);

		return bundle;
	}
}
