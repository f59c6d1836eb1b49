// Replacement for Android-Image-Cropper (com.theartofdev.edmodo.cropper, not served here): only the crop
// shapes the app names when it starts the crop (CropImageActivity crops without showing this view).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
