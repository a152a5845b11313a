/*
 * Callback that receives the list of DataCall objects once they have been loaded.
 */
package com.pelrelio.parent.adapters;

import com.pelrelio.parent.calls.DataCall;

import java.util.ArrayList;

public interface DataCallsCallback {
    void onDataCallsLoaded(ArrayList<DataCall> dataCalls);
}
