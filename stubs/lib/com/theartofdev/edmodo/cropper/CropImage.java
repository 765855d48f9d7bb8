// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper): a small
// replacement written for this app, with only the members it calls. start() opens
// CropImageActivity, which lets the user pick an image and hands back a cropped copy as a file: Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    public static ActivityResult getActivityResult(Intent data) {
        // A null Intent gives a result whose Uri is null in this stub, unlike the library, which
        // returns null itself. The Uri here is read from the Intent's data rather than from the
        // library's result extra.
        return new ActivityResult(data == null ? null : data.getData());
    }

    public static final class ActivityBuilder {
        private CropImageView.CropShape shape = CropImageView.CropShape.RECTANGLE;
        private int aspectX = 1, aspectY = 1;

        private ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            this.shape = shape;
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            aspectX = x;
            aspectY = y;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra(CropImageActivity.EXTRA_ASPECT_X, aspectX)
                    .putExtra(CropImageActivity.EXTRA_ASPECT_Y, aspectY)
                    .putExtra(CropImageActivity.EXTRA_OVAL, shape == CropImageView.CropShape.OVAL);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        private ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
