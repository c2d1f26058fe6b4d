/*
 * Deferred context supplier handed to ToastWrapper's context fix. Each invoke call builds a new
 * ToastContextWrapper from the stored context and the toast.
 */
package com.alrovo;

import android.content.Context;
import android.widget.Toast;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ToastContextProvider extends Lambda<Context> implements Function0<Context> {
    final Context context;
    final Toast toast;

    ToastContextProvider(Context context, Toast toast) {
        // The 0 passed to Lambda is the function's arity, since invoke takes no arguments.
        super(0);
        this.context = context;
        this.toast = toast;
    }

    @Override
    public final Context invoke() {
        Intrinsics.checkNotNullExpressionValue(this.toast, "toast");
        return new ToastContextWrapper(this.context, this.toast);
    }
}
