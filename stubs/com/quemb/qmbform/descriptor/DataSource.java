// Replacement for QMBForm's DataSource (library not served): supplies the choices of a picker row.
package com.quemb.qmbform.descriptor;

public interface DataSource<T> {

    void loadData(DataSourceListener<T> listener);
}
