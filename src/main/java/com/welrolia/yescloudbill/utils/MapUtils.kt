/*
 * Turns an object's fields into a name-to-value map by reflection, keyed by the Gson
 * SerializedName where present.
 */
package com.welrolia.yescloudbill.utils

import com.google.gson.annotations.SerializedName

object MapUtils {

    @Throws(IllegalAccessException::class)
    fun convertToMap(instance: Any): Map<String, Any> {
        val map = hashMapOf<String, Any>()
        // declaredFields holds only the class's own fields, not inherited ones.
        val fields = instance.javaClass.declaredFields
        for (field in fields) {
            field.isAccessible = true
            val serializedName = if (field.isAnnotationPresent(SerializedName::class.java)) {
                field.getAnnotation(SerializedName::class.java)?.value
            } else {
                null
            }
            val fieldName = serializedName ?: field.name
            // Null values become an empty string since the map holds non-null values.
            val fieldValue = field.get(instance) ?: ""
            map[fieldName] = fieldValue
        }
        return map
    }
}
