/*
 * Builds a random 15-character password by pooling the distinct characters of a fixed set of
 * strings and drawing from that pool with SecureRandom.
 */
package jp.privara.lab.passmanager.Provider

import java.security.SecureRandom

/**
 * 自動パスワード作成
 */
class CreatePasswordProvider {
    companion object {

        /**
         * 自動パスワードを生成する: 下の文字列に使われている文字から15文字をランダムに選ぶ
         *
         * @return パスワード
         */
        fun put(): String {
            val secQus = arrayOf(
                "rjiFXj8Pm3Id0xW", "SK0s9rOZhdi8sIK", "ckd9so&fkn8shOp",
                "9OjdnsubeI81lKo", "Ojfdsjbn98asdnj", "2@fhfsdL0feensi", "oP0iodan9ds#jsw",
                "mOqovn2n@8vbnap", "effdsf@feslFfd8", "Pnv3slgebsdj8sn", "IOh8fbgeytJy6fe",
                "hgbff3e8inbfweD", "BIHJLgwepbgfks7", "Luygneio8ske3jn", "jfvsd8znz9NHED2",
                "lM2@knjg9t3Azag", "nlgoeiwu9cs0Lm1", "mcw09@f0lP2bvcb", "oPlw8n38vn#2mj9",
                "G2bivubd@w9wj29", "PmlfepAfnwep3E@", "K2hjksaaj8xy@dc", "Pmew9nvkIwo9dn@",
                "lf9eb#9hgwks@sP", "vhnqwzp@3nsoN1M", "K2hjksaaj8xy@dc", "ncox9JKf9dnjdvs",
                "njvd9Iw1NLejs5c", "MkvgJ7cNoz7qcwz", "oP0s@4ms9fvnowL", "Plson9fw@mvsoJ6",
                "o9anofqwhlIf7@k", "Uhucw8@giewhbiK", "mPf9j@j1djK0fMl", "Lkfi4nxifQMw9nf",
                "0Mp48wb3bsuo38c", "loP@mzifwfiOjve", "Aownfiohu#Qmdf7", "PmvsbLp0DSh3nfe"
            )
            // Joining the strings and then taking toSet keeps each distinct character once, so a
            // character found in many strings, or a string listed twice, gets no more weight than
            // any other.
            val chars = secQus.joinToString("").toSet().toList()
            val random = SecureRandom()
            // The 15 draws are independent, so a character can repeat within one password.
            return (1..15).map { chars[random.nextInt(chars.size)] }.joinToString("")
        }
    }

}
