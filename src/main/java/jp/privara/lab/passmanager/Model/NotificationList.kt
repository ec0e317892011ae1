/*
 * Realm model for one stored notice: its texts, icon, launch link, group key and priority as
 * optional strings, plus a read flag and a creation time.
 */
package jp.privara.lab.passmanager.Model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.Date
import java.util.UUID

/**
 * The key is a fresh random UUID string unless one is passed in, isRead starts false, and
 * createdAt is the time of construction.
 */
@RealmClass
open class NotificationList (
        @PrimaryKey
        open var id: String = UUID.randomUUID().toString(),
        open var notificationID: String? = null,
        open var title: String? = null,
        open var body: String? = null,
        open var icon: String? = null,
        open var launchURL: String? = null,
        open var groupKey: String? = null,
        open var priority: String? = null,
        open var isRead: Boolean = false,
        open var createdAt: Date = Date()
) : RealmObject()
