// Stand-in for Realm's migration API (io.realm): the in-memory store starts empty at the current
// schema, so nothing is ever migrated; these types only let the app's migration compile and run.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor() {
    val schema = RealmSchema()
}

class RealmSchema internal constructor() {
    fun get(className: String): RealmObjectSchema? = RealmObjectSchema()
    fun create(className: String) = RealmObjectSchema()
}

/** Schema changes have no stored objects to act on, so each call just returns this schema. */
class RealmObjectSchema internal constructor() {
    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute) = this
    fun addPrimaryKey(fieldName: String) = this
    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema) = this
    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema) = this
    fun removeField(fieldName: String) = this
    fun renameField(currentFieldName: String, newFieldName: String) = this
    fun setNullable(fieldName: String, nullable: Boolean) = this
    fun setRequired(fieldName: String, required: Boolean) = this
    fun transform(function: (DynamicRealmObject) -> Unit) = this
}

class DynamicRealmObject internal constructor() {
    private val values = HashMap<String, Any?>()

    fun getInt(fieldName: String) = values[fieldName] as Int
    fun setInt(fieldName: String, value: Int) = values.set(fieldName, value)
    fun setString(fieldName: String, value: String?) = values.set(fieldName, value)
}

enum class FieldAttribute { INDEXED, PRIMARY_KEY }
