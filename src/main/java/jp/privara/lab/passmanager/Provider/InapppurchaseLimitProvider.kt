/*
 * Decides whether a paid feature may run now and records the attempt. A purchased flag in prefs
 * wins; otherwise a stored use counter picks the status and is bumped.
 */
package jp.privara.lab.passmanager.Provider

import jp.privara.lab.passmanager.prefs

/**
 * 課金アイテム利用制限 クラス
 */
class InapppurchaseLimitProvider {
    companion object {
        /**
         * 利用可能か
         * 可能な場合利用回数を加算する
         */
        fun useStatus(type: InapppurchaseLimitType): InapppurchaseLimitStatus {
            return when (type){
                InapppurchaseLimitType.AutoLogin -> {
                    if(prefs.isAutoLogin){
                        InapppurchaseLimitStatus.Paid
                    }else{
                        // Counts 0–14 each return early after the setter adds 1 to the stored
                        // count, since the preferences setter adds rather than overwrites. A count
                        // of 15 or more, or a negative one, falls to Finish and leaves the counter
                        // unchanged.
                        when(prefs.useAutoLoginCount) {
                            0, 1, 2, 4, 5, 7, 8, 10, 11, 13 -> {
                                prefs.useAutoLoginCount = 1
                                return InapppurchaseLimitStatus.TestUse
                            }
                            // Counts 3, 6, 9, 12 and 14 answer Paid. For example, stored 2 gives
                            // TestUse and becomes 3, so the next call gives Paid and stores 4.
                            3, 6, 9, 12, 14 -> {
                                prefs.useAutoLoginCount = 1
                                return InapppurchaseLimitStatus.Paid
                            }
                            else -> InapppurchaseLimitStatus.Finish
                        }
                    }

                }
                InapppurchaseLimitType.AutoCreatePassword -> {

                    if(prefs.isAutoCreatePass){
                        InapppurchaseLimitStatus.Paid
                    }else{
                        when(prefs.useAutoCreatePassCount) {
                            0, 1, 2, 4, 5, 7, 8, 10, 11, 13 -> {
                                prefs.useAutoCreatePassCount = 1
                                return InapppurchaseLimitStatus.TestUse
                            }
                            3, 6, 9, 12, 14 -> {
                                prefs.useAutoCreatePassCount = 1
                                return InapppurchaseLimitStatus.Paid
                            }
                            else -> InapppurchaseLimitStatus.Finish
                        }
                    }
                }
            }
        }
    }
}
