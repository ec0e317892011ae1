/*
 * Keeps the login time in memory for the lock; it is LocalDateTime.MIN until set.
 */
package jp.privara.lab.passmanager.Provider

import org.threeten.bp.LocalDateTime

/**
 * パスコードロック用プロバイダー
 */
class PassCodeProvider {
    companion object {
        var loggedInDateTime: LocalDateTime = LocalDateTime.MIN // ログインした日時（ロック用）
    }
}
