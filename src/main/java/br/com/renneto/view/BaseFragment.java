/*
 * Base for fragments that do their view setup in setUp, which onViewCreated calls with the view
 * after its superclass step.
 */
package br.com.renneto.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {

    protected abstract void setUp(View view);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setUp(view);
    }
}
