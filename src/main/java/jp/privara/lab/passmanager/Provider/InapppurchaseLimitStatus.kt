package jp.privara.lab.passmanager.Provider

/**
 * 使用可能状態（お試し、有料、終了）
 */
enum class InapppurchaseLimitStatus {
    TestUse, //  お試しで使用可能
    Paid, //  有料で使用可能
    Finish; //  無料の範囲内で終了
}
