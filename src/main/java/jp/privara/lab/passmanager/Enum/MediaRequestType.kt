/*
 * Tags each camera paste target, icon or memo, with a request number.
 */
package jp.privara.lab.passmanager.Enum

/**
 * カメラアクヴィドから写真を貼り付ける場合
 */
enum class MediaRequestType constructor(val rawValue: Int) {
    CameraIntputIcon(500),
    CameraIntputMemo1(501),
    CameraIntputMemo2(502),
    CameraIntputMemo3(503),
}
