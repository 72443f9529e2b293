/*
 * A single callback interface that takes a DataRequest handler.
 */
package com.taldario.utilities;

public interface dataRequestProtocol {
    public void get_data(DataRequest handler);
}
