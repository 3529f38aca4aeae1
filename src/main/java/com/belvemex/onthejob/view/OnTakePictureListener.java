package com.belvemex.onthejob.view;

/**
 * Callbacks of an etbCamera strip to its host.
 */
public interface OnTakePictureListener {
    /** Called before the camera app is started, so the host can give the item an id (and folder) first. */
    void onBeforeTakePicture();
    /** Called after a picture was deleted from the strip. */
    void onPictureDeleted();
}
