/*
 * Models a tree of album folders with names in three languages. setSubFolders fills subFolders
 * from JSON by recursing into each child's own albumFolders array. The albums field is not set
 * here.
 */
package hk.ralteto.schoolinkdev.models.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

public class AlbumFolders {

	public int folderID;

	public Integer parentFolderID;

	public String nameEng;

	public String nameChi;

	public String nameSChi;

	public String folderImage;

	public List<AlbumFolders> subFolders;

	public List<PhotoAlbums> albums;

	public String getName() {
		return LanguageHelper.getLocalizedText(nameEng, nameChi, nameSChi);
	}

	/**
	 * Replaces subFolders with one entry for each item in the albumFolders array. Each child is
	 * then given its own JSON object, so the tree is built depth-first to its full nesting.
	 */
	public void setSubFolders(JsonObject json) {

		JsonArray jsonArray = json.getAsJsonObject().getAsJsonArray("albumFolders");
		subFolders = new ArrayList<AlbumFolders>();

		for(int i = 0; i < jsonArray.size(); i++){

			AlbumFolders api = APIHttpClient.parseObject(jsonArray.get(i).getAsJsonObject(), AlbumFolders.class);

			// set sub folder
			subFolders.add(api);
			api.setSubFolders(jsonArray.get(i).getAsJsonObject());
		}

		
	}
}
