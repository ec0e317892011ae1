/*
 * Holds integer request codes as compile-time constants in a companion object, read as
 * RequestCode.Name. TO_BILLING has the same value as ResultCode.SELECTED_BILLING.
 */
package jp.privara.lab.passmanager

class RequestCode {
    companion object {
        const val WriteExternalStorage = 4
        const val Gallery = 600
        const val GalleryInputIcon = 601
        const val GalleryIntputMemo1 = 602
        const val CameraIntputIcon = 500
        const val CameraIntputMemo1 = 501
        const val CameraIntputMemo2 = 502
        const val CameraIntputMemo3 = 503
        const val TO_BILLING = 200
    }
}
