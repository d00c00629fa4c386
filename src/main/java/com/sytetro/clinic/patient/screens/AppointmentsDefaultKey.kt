/*
 * Fallback key function that ignores its argument and always returns null.
 */
package com.sytetro.clinic.patient.screens

object AppointmentsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
