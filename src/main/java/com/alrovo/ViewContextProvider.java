/*
 * Deferred context supplier used by ToastWrapper.setView. Each invoke call reads the view's
 * context at that moment and wraps it, together with the ToastWrapper, in a new
 * ToastContextWrapper.
 */
package com.alrovo;

import android.content.Context;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ViewContextProvider extends Lambda<Context> implements Function0<Context> {
    final View view;
    final ToastWrapper toastWrapper;

    ViewContextProvider(View view, ToastWrapper toastWrapper) {
        super(0);
        this.view = view;
        this.toastWrapper = toastWrapper;
    }

    @Override
    public final Context invoke() {
        // The context is read at call time, not when the provider is built, so it reflects the
        // view's context when the fix runs.
        Context context = this.view.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "view.context");
        return new ToastContextWrapper(context, this.toastWrapper);
    }
}
