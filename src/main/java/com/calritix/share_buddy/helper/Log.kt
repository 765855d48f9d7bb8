/*
 * Offers Android-style logging calls by level, plus exception printing, but every method body is
 * empty, so each call discards its arguments.
 */
package com.calritix.share_buddy.helper

class Log {

    companion object {

        fun v(tag: String?, message: String?) {
        }

        fun d(tag: String?, message: String?) {
        }

        fun i(tag: String?, message: String?) {
        }

        fun w(tag: String?, message: String?) {
        }

        fun e(tag: String?, message: String?) {
        }

        fun print(exception: Exception) {
        }
    }

}
