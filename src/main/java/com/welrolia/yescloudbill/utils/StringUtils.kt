package com.welrolia.yescloudbill.utils

object StringUtils {
    /**
     * Splits into chunks of length-1 characters, except that the last may reach length. For
     * example, "abcdef" with 3 gives "ab", "cd", "ef". Empty input gives an empty list.
     */
    fun getSegmentedString(input: String, length: Int): List<String> {//makes segmentation of a long string
        var inputStringLocal = input
        var temp = ""
        val list: MutableList<String> = ArrayList()
        while (inputStringLocal.isNotEmpty()) {
            if (inputStringLocal.length > length) {
                temp = inputStringLocal.substring(length - 1)
                inputStringLocal = inputStringLocal.substring(0, length - 1)
            }

            list.add(inputStringLocal) //adds a segmented string to the list
            inputStringLocal = temp
            temp = ""
        }
        return list
    }

}
