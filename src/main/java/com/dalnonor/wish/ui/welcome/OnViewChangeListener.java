/*
 * Callback type that hands its implementer an int position when the page changes.
 */
package com.dalnonor.wish.ui.welcome;

/**
 * 页面切换监听器
 * @ClassName: OnViewChangeListener 
 *
 */
public interface OnViewChangeListener {
    public void OnViewChange(int position);
}
