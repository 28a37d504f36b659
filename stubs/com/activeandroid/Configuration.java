/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no registry serves:
 * the database file and the model classes whose tables it holds.
 */
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    private final Context mContext;
    private final List<Class<? extends Model>> mModelClasses;

    private Configuration(Context context, List<Class<? extends Model>> modelClasses) {
        mContext = context;
        mModelClasses = modelClasses;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Fixed in this stub, whereas the library's builder can set the name or read it from the
     * manifest, with Application.db as the default.
     */
    public String getDatabaseName() {
        return "Application.db";
    }

    public List<Class<? extends Model>> getModelClasses() {
        return mModelClasses;
    }

    public static class Builder {
        private final Context mContext;
        private final List<Class<? extends Model>> mModelClasses = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            mModelClasses.add(modelClass);
            return this;
        }

        public Configuration create() {
            return new Configuration(mContext, new ArrayList<>(mModelClasses));
        }
    }
}
