package br.com.renneto.presenter;

/**
 * A child screen that handles the back key itself.
 */
public interface OnBackPressed {

    /**
     * Called instead of the activity's own back while this screen is visible.
     */
    void onBackPressed();
}
