/*
 * Parses raw scale text into a Message. validate splits the text into CRLF rows, reads type and
 * category from the first row's tab fields and collects params. On success it stores a received
 * Message from MessageGenerator; on failure it stores a joined error string. getValidMessage
 * throws when no message is stored. isInCommonInvalidMessage checks trimmed text against a known
 * list.
 */
package com.welrolia.yescloudbill.utils.posscale.messages

import com.welrolia.yescloudbill.utils.posscale.CommonInvalidMessages

class MessageValidator {
    var message: Message? = null
    var error: String? = null

    fun isInCommonInvalidMessage(text: String): Boolean {
        return CommonInvalidMessages.LIST.contains(text.trim())
    }

    fun validate(text: String): Boolean {
        val errors: MutableList<String> = ArrayList()
        var type: Message.Type? = null
        var category: Message.Category? = null
        val requestParams: MutableList<String> = ArrayList()

        val messageRows = text.trim().split("\r\n")
        // A first row without a tab, such as "PING", fails here before any type or category check.
        var column = messageRows[0].split("\t")
        if (column.size < 2) {
            this.error = "Failed to detect type and category, Invalid first line"
            return false
        }

        val messageTypeString = column[0]
        for (t in Message.Type.values()) {
            if (t.name == messageTypeString) {
                type = t
                break
            }
        }
        // Type and category errors are collected rather than returned, so a single call can report
        // both.
        if (type == null) {
            errors.add("Invalid message type '${messageTypeString}'")
        }

        val messageCategoryString = column[1]
        for (c in Message.Category.values()) {
            if (c.name == messageCategoryString) {
                category = c
                break
            }
        }
        if (category == null) {
            errors.add("Invalid message category '${messageCategoryString}'")
        }

        if (type == Message.Type.ASK) {
            // ASK params are the first row from index 8, past "ASK\t" plus a three-letter category
            // and a tab. A shorter row gives an empty param.
            requestParams.add(messageRows.first().drop(8))
        } else {
            // Non-ASK text must end with "END\t<category>". For rows "DWL\tTIM", "x\t",
            // "END\tTIM", only the middle row becomes a param.
            column = messageRows.last().split("\t")
            if (column.size < 2 || column[0] != "END" ||  column[1] != category?.name) {
                errors.add("Improper end statement")
            }

            for (i in 1 until messageRows.lastIndex) {
                // trim() also strips tabs, so "x\t" is stored as "x".
                requestParams.add(messageRows[i].trim())
            }
        }

        if (errors.size == 0) {
            // The !! operators hold because an empty error list means both type and category were
            // found. Parsed messages are always marked received and not waiting for a response.
            message = MessageGenerator.create(type!!, category!!, true, requestParams, false)
        } else {
            this.error = errors.joinToString()
        }

        return errors.size == 0
    }

    fun getValidMessage(): Message {
        return message ?: throw Exception(if (error == null) "Have to call validate function before calling get valid message" else "The validator got an invalid message text [Error: ${error}]")
    }
}
