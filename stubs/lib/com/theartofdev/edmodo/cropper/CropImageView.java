// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper): a small
// replacement written for this app, holding only the two option types the app passes to CropImage.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    // Guidelines belong to an interactive crop frame, which this stand-in does not draw.
    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE, OVAL }
}
