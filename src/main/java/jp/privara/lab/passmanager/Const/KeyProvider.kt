package jp.privara.lab.passmanager.Const

import java.security.SecureRandom

class KeyProvider {

    companion object {

        /**
         * 64バイトのキーを生成する
         * @return キー
         */
        fun createKey(): ByteArray {
            // Each call returns a fresh 64 bytes from SecureRandom.
            val key = ByteArray(64)
            SecureRandom().nextBytes(key)
            return key
        }
    }
}
