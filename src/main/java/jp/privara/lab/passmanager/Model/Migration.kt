/*
 * Upgrades the Realm schema. Only a migration from version 0 does anything: it creates the
 * NotificationList class with a required string primary key id, optional string fields, an isRead
 * boolean and a required createdAt date.
 */
package jp.privara.lab.passmanager.Model

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

import java.util.Date

class Migration:RealmMigration{
  override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    val schema = realm.schema

    if (oldVersion == 0L) {

      // The class name comes from NotificationList's simpleName, so the created table matches that
      // model class.
      schema.create(NotificationList::class.java.simpleName)
        .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
        .setRequired("id", true)
        .addField("notificationID", String::class.java)
        .addField("title", String::class.java)
        .addField("body", String::class.java)
        .addField("icon", String::class.java)
        .addField("launchURL", String::class.java)
        .addField("groupKey", String::class.java)
        .addField("priority", String::class.java)
        .addField("isRead", Boolean::class.java)
        .addField("createdAt", Date::class.java)
        .setRequired("createdAt", true)

    }
  }
}
