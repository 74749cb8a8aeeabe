package com.hyphenate.easeui.manager;

import com.hyphenate.easeui.delegate.EaseMessageAdapterDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of chat rows the message list uses, in the order they are asked, and the kind for a
 * message no other takes.
 */
public class EaseMessageTypeSetManager {

    private static final EaseMessageTypeSetManager INSTANCE = new EaseMessageTypeSetManager();

    private final List<Class<? extends EaseMessageAdapterDelegate<?, ?>>> delegates = new ArrayList<>();
    private Class<? extends EaseMessageAdapterDelegate<?, ?>> defaultDelegate;

    public static EaseMessageTypeSetManager getInstance() {
        return INSTANCE;
    }

    public synchronized EaseMessageTypeSetManager addMessageType(Class<? extends EaseMessageAdapterDelegate<?, ?>> type) {
        if (!delegates.contains(type)) {
            delegates.add(type);
        }
        return this;
    }

    public synchronized EaseMessageTypeSetManager setDefaultMessageType(Class<? extends EaseMessageAdapterDelegate<?, ?>> type) {
        defaultDelegate = type;
        return this;
    }

    /** A new delegate of each kind, the default one last. */
    public synchronized List<EaseMessageAdapterDelegate<?, ?>> createDelegates() {
        List<EaseMessageAdapterDelegate<?, ?>> created = new ArrayList<>();
        try {
            for (Class<? extends EaseMessageAdapterDelegate<?, ?>> type : delegates) {
                created.add(type.newInstance());
            }
            if (defaultDelegate != null) {
                created.add(defaultDelegate.newInstance());
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("message type " + e.getMessage(), e);
        }
        return created;
    }
}
