package com.alrovo;

import android.content.Context;
import android.widget.Toast;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the context for the view fix. Each invoke builds a new ToastContextWrapper over the
 * given context and toast, and it is only called when the fix actually runs.
 */
final class ToastContextProvider extends Lambda<Context> implements Function0<Context> {
    final Context context;
    final Toast toast;

    ToastContextProvider(Context context2, Toast toast2) {
        super(0);
        this.context = context2;
        this.toast = toast2;
    }

    @Override
    public final Context invoke() {
        Context context2 = this.context;
        Toast toast2 = this.toast;
        Intrinsics.checkNotNullExpressionValue(toast2, "toast");
        return new ToastContextWrapper(context2, toast2);
    }
}
