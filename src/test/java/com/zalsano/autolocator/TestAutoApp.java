package com.zalsano.autolocator;

import com.zalsano.autolocator.utils.Persist;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * AutoApp in a fresh process: Robolectric keeps one class loader across tests, so the statics that
 * a new process would start without are cleared before the app is created.
 */
public class TestAutoApp extends AutoApp {
    @Override
    public void onCreate() {
        clear(Persist.class, "instance");
        clear(EventBus.class, "defaultInstance");
        AutoApp.shouldGuide = true;
        super.onCreate();
    }

    private static void clear(Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
