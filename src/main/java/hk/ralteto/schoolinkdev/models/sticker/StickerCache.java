/*
 * Caches sticker content as raw JSON text, keyed by a unique identifier: getCache looks up the row
 * for an identifier and setCache inserts or updates it.
 */
package hk.ralteto.schoolinkdev.models.sticker;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "StickerCache")
public class StickerCache extends Model {

    @Column(name = "identifier", unique = true)
    public String identifier;

    @Column(name = "contentJson")
    public String contentJson;

    public static StickerCache getCache(String identifier) {
        return CallbackNotifier.selectFrom(StickerCache.class)
                .where("identifier = ?", identifier)
                .executeSingle();
    }

    public static void setCache(String identifier, String content) {
        // Reusing the existing row when one is found, instead of always creating a new one, keeps
        // the identifier column unique; only the content is overwritten.
        StickerCache cache = getCache(identifier);
        if (cache == null) {
            cache = new StickerCache();
            cache.identifier = identifier;
        }
        cache.contentJson = content;
        cache.save();
    }
}
