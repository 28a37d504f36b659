/*
 * Holds one photo's title, description and four image references: a full one and three sizes.
 * Photos are built from a JSON array and passed on as a Parcelable.
 */
package hk.ralteto.schoolinkdev.models.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.util.ArrayList;

public class Photos implements Parcelable {

	public String title;

	public String description;

	public String imageFull;

	public String imageL;

	public String imageM;

	public String imageS;

	/**
	 * The title, description and image fields all go through APIHelper.getStringValue, so missing keys
	 * do not stop the parse.
	 */
	public static ArrayList<Photos> handlJsonArray(JsonArray jsonArray) {

		ArrayList<Photos> listData = new ArrayList<Photos>();
		// Each array element must be a JSON object, and the result keeps one Photos per element in
		// array order.
		for (int i = 0; i < jsonArray.size(); i++) {

			JsonObject json = jsonArray.get(i).getAsJsonObject();

			Photos photo = new Photos();
			photo.title = APIHelper.getStringValue(json.get("title"));
			photo.description = APIHelper.getStringValue(json.get("description"));
			photo.imageFull = APIHelper.getStringValue(json.get("imageFull"));
			photo.imageL = APIHelper.getStringValue(json.get("imageL"));
			photo.imageM = APIHelper.getStringValue(json.get("imageM"));
			photo.imageS = APIHelper.getStringValue(json.get("imageS"));

			listData.add(photo);
		}
		return listData;
	}


	public String getExtension() {
		// This returns the text after the last dot: "a/b/pic.jpg" gives "jpg". With no dot,
		// lastIndexOf is -1, so the whole string comes back.
		return imageFull.substring(imageFull.lastIndexOf(".") + 1);
	}

	@Override
	public int describeContents() {
		// Returns 0 because only strings are written and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel exactly, because a Parcel is read back in
		// the order it was written.
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(imageFull);
		dest.writeString(imageL);
		dest.writeString(imageM);
		dest.writeString(imageS);
	}

	/**
	 * Parcelable needs this static CREATOR field to rebuild Photos instances and arrays.
	 */
	public static final Parcelable.Creator<Photos> CREATOR = new Parcelable.Creator<Photos>() {
		public Photos createFromParcel(Parcel in) {
			Photos photo = new Photos();
			photo.title = in.readString();
			photo.description = in.readString();
			photo.imageFull = in.readString();
			photo.imageL = in.readString();
			photo.imageM = in.readString();
			photo.imageS = in.readString();

			return photo;
		}

		public Photos[] newArray(int size) {
			return new Photos[size];
		}
	};
	
}
