package com.obdelix.lionvpn.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/** Base of the app's data bindings, whose layouts bind no expressions: no observable fields, no BR variables. */
public abstract class PlainDataBinding extends ViewDataBinding {
    protected PlainDataBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }

    @Override
    public boolean setVariable(int variableId, Object value) { return false; }

    @Override
    public void invalidateAll() { requestRebind(); }
}
