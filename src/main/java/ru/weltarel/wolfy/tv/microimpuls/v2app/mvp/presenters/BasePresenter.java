package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A presenter between a service module (the model) and a screen (the view). The view is bound
 * while the screen is resumed; view() is null otherwise.
 */
public abstract class BasePresenter<M, V> {
    protected M model;
    private V view;

    public void setModel(M model) {
        this.model = model;
    }

    public void bindView(@NonNull V view) {
        this.view = view;
        initView();
    }

    protected void unbindView() {
        this.view = null;
    }

    @Nullable
    protected V view() {
        return view;
    }

    protected abstract void initView();

    protected void resetState() {
    }
}
