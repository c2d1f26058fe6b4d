/*
 * Callback interface that receives a Toast once it has been created.
 */
package com.alrovo;

import android.widget.Toast;

public interface ToastCallback {
    void onToastCreated(Toast toast);
}
