package com.elretor.zombie.content;

/**
 * This class is used to listen to changes in a views immediate screen.
 */
public interface OnImmediateScreenChangeListener {
    /**
     * Called when the view enters its immediate screen.
     */
    public void onImmediateScreenEnter();
    /**
     * Called when the view leaves its immediate screen.
     */
    public void onImmediateScreenExit();
}
