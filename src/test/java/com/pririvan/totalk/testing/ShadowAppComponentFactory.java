package com.pririvan.totalk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppComponentFactory;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test harness only. Robolectric creates every receiver of the manifest before App.onCreate, where a
 * phone creates one only when a broadcast comes; receivers whose fields ask App.instance() for a
 * view model fail then. Such a receiver is allocated without its constructor here, and
 * {@link #createDeferredReceivers} puts a real one in its place once App is up.
 */
@Implements(AppComponentFactory.class)
public class ShadowAppComponentFactory {

    private static final List<BroadcastReceiver> deferred = new ArrayList<>();

    @Implementation
    protected BroadcastReceiver instantiateReceiver(ClassLoader cl, String className, Intent intent)
            throws ReflectiveOperationException {
        Class<?> type = cl.loadClass(className);
        try {
            return (BroadcastReceiver) type.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            BroadcastReceiver receiver = (BroadcastReceiver) unsafe.getClass()
                    .getMethod("allocateInstance", Class.class).invoke(unsafe, type);
            deferred.add(receiver);
            return receiver;
        }
    }

    /**
     * Replaces each receiver allocated before App.onCreate with a real instance, same filter
     * (not in tests that run on a plain Application instead of App).
     */
    public static void createDeferredReceivers(Application app) throws ReflectiveOperationException {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (deferred.contains(receiver) && app.getClass() != Application.class) {
                app.unregisterReceiver(receiver);
                app.registerReceiver(receiver.getClass().getDeclaredConstructor().newInstance(),
                        wrapper.getIntentFilter());
            }
        }
        deferred.clear();
    }
}
