/*
 * Names the two features whose use InapppurchaseLimitProvider meters.
 */
package jp.privara.lab.passmanager.Provider

/**
 * 有料機能種類
 */
enum class  InapppurchaseLimitType {
    AutoLogin,
    AutoCreatePassword; //自動生成
}
