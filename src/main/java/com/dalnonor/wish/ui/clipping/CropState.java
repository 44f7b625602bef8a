/*
 * Holds three public fields and no logic; ClippingActivity creates one and hands it to the crop
 * view.
 */
package com.dalnonor.wish.ui.clipping;

/**
 * Crop state shared with WishCropImageView: busy ignores touches, pickingCrop lets a touch choose
 * one highlight, which becomes selectedCrop.
 */
public class CropState {
	public boolean busy;
	public boolean pickingCrop;
	public WishHighlightView selectedCrop;
}
