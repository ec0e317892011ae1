package jp.privara.lab.passmanager.Const

import android.util.Base64

import java.security.SecureRandom

import jp.privara.lab.passmanager.prefs

class KeyProvider {

    companion object {

        /**
         * 64バイトのキーを生成する
         * @return キー
         */
        fun createKey(): ByteArray {
            // The key is made once from SecureRandom and kept in prefs.realmKey as Base64, so every
            // launch opens the Realm file with the same key.
            prefs.realmKey?.takeIf { it.isNotEmpty() }?.let { return Base64.decode(it, Base64.DEFAULT) }
            val key = ByteArray(64)
            SecureRandom().nextBytes(key)
            prefs.realmKey = Base64.encodeToString(key, Base64.DEFAULT)
            return key
        }
    }
}
