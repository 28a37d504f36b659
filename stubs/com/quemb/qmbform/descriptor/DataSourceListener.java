// Replacement for QMBForm's DataSourceListener (library not served): receives a picker row's choices.
package com.quemb.qmbform.descriptor;

import java.util.List;

public interface DataSourceListener<T> {

    /**
     * Each choice is shown by its toString(); the one picked becomes the row's value.
     */
    void onDataSourceLoaded(List<?> list);
}
