/*
 * Wraps a context so that the WindowManager a toast obtains is a dynamic proxy around the real
 * one. getApplicationContext returns another wrapper around the application context, and
 * getSystemService swaps in the proxy for WINDOW_SERVICE only. The proxy forwards every method
 * unchanged, catching just a BadTokenException from addView and cancelling the held toast.
 */
package com.alrovo;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Context put into a toast view's mContext on API 25. There the toast adds its view through
 * getApplicationContext().getSystemService(WINDOW_SERVICE) without catching BadTokenException, which
 * crashes the app once the toast's window token has gone. This context hands back a WindowManager
 * whose addView drops such a toast (and cancels it) instead.
 */
final class ToastContextWrapper extends ContextWrapper {
    private static final String TAG = "ToastContextWrapper";
    private final Toast toast;

    ToastContextWrapper(Context base, Toast toast) {
        super(base);
        this.toast = toast;
    }

    /**
     * The application context, wrapped the same way, since that is the one the toast asks for its
     * WindowManager.
     */
    @Override
    public Context getApplicationContext() {
        Context app = getBaseContext().getApplicationContext();
        // Wrapping again keeps the proxy in place however many times getApplicationContext is
        // called; the base context stands in when there is no application context.
        return new ToastContextWrapper(app != null ? app : getBaseContext(), toast);
    }

    @Override
    public Object getSystemService(String name) {
        Object service = super.getSystemService(name);
        // Every other service, and a null window service, passes through unchanged.
        if (Context.WINDOW_SERVICE.equals(name) && service != null) {
            return safeWindowManager((WindowManager) service);
        }
        return service;
    }

    /**
     * Hands every call on to wm; an addView refused with BadTokenException is logged and the toast
     * cancelled, so the next queued toast can show.
     */
    private WindowManager safeWindowManager(final WindowManager wm) {
        return (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    try {
                        // Method.invoke wraps any exception from wm in InvocationTargetException,
                        // which is unwrapped below.
                        return method.invoke(wm, args);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof WindowManager.BadTokenException && "addView".equals(method.getName())) {
                            Log.w(TAG, "toast not shown: its window token is gone", cause);
                            toast.cancel();
                            // addView returns nothing, so null is the value a normal call would
                            // have given.
                            return null;
                        }
                        // Any other failure is rethrown as its original cause, so callers see the
                        // same exception as from wm directly.
                        throw cause;
                    }
                });
    }
}
