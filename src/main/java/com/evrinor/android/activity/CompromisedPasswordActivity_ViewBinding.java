/*
 * Binds the learn-more button of a CompromisedPasswordActivity: the constructor stores the view in
 * the activity's field and routes debounced clicks to onLearnMoreClicked, and unbind undoes both.
 */
package com.evrinor.android.activity;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evrinor.android.R;

public class CompromisedPasswordActivity_ViewBinding implements Unbinder {
    private CompromisedPasswordActivity target;

    private View learnMoreButtonView;

    public CompromisedPasswordActivity_ViewBinding(CompromisedPasswordActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public CompromisedPasswordActivity_ViewBinding(final CompromisedPasswordActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws with this description if the id is absent, so a layout without
        // learn_more_button fails binding here.
        view = Utils.findRequiredView(source, R.id.learn_more_button, "field 'mLearnMoreButton' and method 'onLearnMoreClicked'");
        target.mLearnMoreButton = Utils.castView(view, R.id.learn_more_button, "field 'mLearnMoreButton'", Button.class);
        learnMoreButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onLearnMoreClicked();
            }
        });
    }

    @Override
    public void unbind() {
        CompromisedPasswordActivity target = this.target;
        // Nulling target first makes a second unbind call throw instead of touching cleared views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLearnMoreButton = null;

        // Removing the listener and dropping the view reference stops clicks from reaching the
        // unbound activity.
        learnMoreButtonView.setOnClickListener(null);
        learnMoreButtonView = null;
    }
}
