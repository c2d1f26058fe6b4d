/*
 * Toast subclass whose overridden methods all forward to a wrapped Toast. The factory's makeText
 * builds an ordinary toast and, on API 25 only, uses reflection to replace the toast view's
 * private mContext with a ToastContextWrapper made by a supplier. setView repeats the same fix for
 * a replacement view, using ViewContextProvider. The supplier is called only when the fix actually
 * applies.
 */
package com.alrovo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;

public final class ToastWrapper extends Toast {
    /**
     * Single shared factory instance, reached as ToastWrapper.Companion.
     */
    public static final Factory Companion = new Factory(null);
    private final Toast wrapped;

    public static final class Factory {
        private Factory() {
        }

        /**
         * The marker parameter only selects this constructor; it delegates to the private one.
         */
        public /* synthetic */ Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Static bridge that lets the outer class reach the private fixViewContext.
         */
        public static final void applyContextFix(Factory factory, View view, Function0 provider) {
            factory.fixViewContext(view, provider);
        }

        // On API 25, replaces the view's private mContext with the provided context
        private final void fixViewContext(View view, Function0<? extends Context> provider) {
            // The provider is invoked only on API 25 with a non-null view, so no wrapper is built
            // elsewhere. Any reflection failure is printed and the view keeps its original
            // context.
            if (view != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                try {
                    Field declaredField = View.class.getDeclaredField("mContext");
                    declaredField.setAccessible(true);
                    declaredField.set(view, provider.invoke());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        @SuppressLint("ShowToast")
        public final ToastWrapper makeText(Context context, CharSequence charSequence, int duration) {
            Intrinsics.checkNotNullParameter(context, "context");
            Toast toast = Toast.makeText(context, charSequence, duration);
            // The fix is applied before wrapping, so the view already holds the replacement
            // context when the toast is shown.
            fixViewContext(toast.getView(), new ToastContextProvider(context, toast));
            Intrinsics.checkNotNullExpressionValue(toast, "toast");
            return new ToastWrapper(context, toast);
        }
    }

    public ToastWrapper(Context context, Toast toast) {
        // super(context) creates a separate Toast. The overrides below read and change only the
        // wrapped toast's state.
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(toast, "original");
        this.wrapped = toast;
    }

    @Override // android.widget.Toast
    public void cancel() {
        this.wrapped.cancel();
    }

    @Override // android.widget.Toast
    public int getDuration() {
        return this.wrapped.getDuration();
    }

    @Override // android.widget.Toast
    public int getGravity() {
        return this.wrapped.getGravity();
    }

    @Override // android.widget.Toast
    public float getHorizontalMargin() {
        return this.wrapped.getHorizontalMargin();
    }

    @Override // android.widget.Toast
    public float getVerticalMargin() {
        return this.wrapped.getVerticalMargin();
    }

    @Override // android.widget.Toast
    public View getView() {
        return this.wrapped.getView();
    }

    @Override // android.widget.Toast
    public int getXOffset() {
        return this.wrapped.getXOffset();
    }

    @Override // android.widget.Toast
    public int getYOffset() {
        return this.wrapped.getYOffset();
    }

    @Override // android.widget.Toast
    public void setDuration(int i) {
        this.wrapped.setDuration(i);
    }

    @Override // android.widget.Toast
    public void setGravity(int i, int i2, int i3) {
        this.wrapped.setGravity(i, i2, i3);
    }

    @Override // android.widget.Toast
    public void setMargin(float f, float f2) {
        this.wrapped.setMargin(f, f2);
    }

    @Override // android.widget.Toast
    public void setText(int i) {
        this.wrapped.setText(i);
    }

    @Override // android.widget.Toast
    public void setText(CharSequence charSequence) {
        Intrinsics.checkNotNullParameter(charSequence, "s");
        this.wrapped.setText(charSequence);
    }

    @Override // android.widget.Toast
    public void setView(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.wrapped.setView(view);
        // The fix targets the wrapped toast's view after setView. Its provider wraps the new
        // view's context together with this ToastWrapper, not the inner toast.
        Factory.applyContextFix(Companion, this.wrapped.getView(), new ViewContextProvider(view, this));
    }

    @Override // android.widget.Toast
    public void show() {
        this.wrapped.show();
    }
}
