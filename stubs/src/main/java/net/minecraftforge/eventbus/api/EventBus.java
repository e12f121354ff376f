// Stand-in for Forge's event bus. Registering an instance takes its non-static @SubscribeEvent
// methods, registering a class its static ones; the same target twice is registered once, and an
// instance without such methods is refused. A listener gets every posted event of its parameter's
// type.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    private final Map<Object, List<Method>> listeners = new LinkedHashMap<>();

    public synchronized void register(Object target) {
        if (listeners.containsKey(target)) return;
        boolean isClass = target instanceof Class;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Method> methods = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) == isClass
                    && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                methods.add(method);
            }
        }
        if (!isClass && methods.isEmpty()) {
            throw new IllegalArgumentException(type.getName() + " has no non-static @SubscribeEvent methods to register");
        }
        listeners.put(target, methods);
    }

    public synchronized void unregister(Object target) {
        listeners.remove(target);
    }

    /** Returns whether a listener cancelled the event. */
    public boolean post(Event event) {
        List<Map.Entry<Object, List<Method>>> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.entrySet());
        }
        for (Map.Entry<Object, List<Method>> entry : targets) {
            Object receiver = entry.getKey() instanceof Class ? null : entry.getKey();
            for (Method method : entry.getValue()) {
                if (!method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Listener " + method + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return event.isCanceled();
    }
}
