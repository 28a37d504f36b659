/*
 * Supplies the ActiveAndroid content provider with the database configuration that DatabaseManager
 * builds from the provider's context.
 */
package hk.ralteto.schoolinkdev.content;

import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

public class DatabaseContentProvider extends ContentProvider {
    @Override
    public Configuration getConfiguration() {

        return DatabaseManager.createConfiguration(getContext());
    }
}
